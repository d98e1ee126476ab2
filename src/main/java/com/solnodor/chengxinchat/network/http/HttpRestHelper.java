/*
 * Wraps the server's REST endpoints. Each submit or query method turns its arguments into form
 * fields and sends them through post, which returns a DataFromServer. The caller then passes that
 * result's returnValue text to the matching parse method, which builds entities or lists from the
 * JSON. Most parse methods share fromJson, so malformed data gives null for single objects and an
 * empty list for list parsers, never an exception.
 */
package com.solnodor.chengxinchat.network.http;

import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GiftProcessResult;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.HttpUtils;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务端REST接口（MyApplication.HTTP_ROOT + "/rest/..."）的调用和结果解析。
 * <p>
 * 每个调用都是表单POST（须在非UI线程调用），服务端回复JSON {"code":"200","msg":...}：
 * code为"200"时调用成功；返回的DataFromServer的returnValue是msg（对象或数组为其JSON文本，
 * 其它为其文本值），失败时为服务端给出的原因（连不上服务端时为null）。
 */
public class HttpRestHelper
{
	private static final String TAG = HttpRestHelper.class.getSimpleName();

	/**
	 * 以表单POST调用一个REST接口。
	 *
	 * @param path "/rest"之后的路径
	 * @param keysAndValues 表单字段名和值，依次成对
	 */
	private static DataFromServer post(String path, String... keysAndValues)
	{
		DataFromServer dfs = new DataFromServer();
		try
		{
			Map<String, String> form = new HashMap<String, String>();
			// Fields are read two at a time. A trailing key without a value is dropped, and a null
			// value is sent as an empty string, so post("/x", "a", "1", "b", null, "c") sends a=1
			// and b= but no c.
			for(int i = 0; i + 1 < keysAndValues.length; i += 2)
				form.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);

			String reply = HttpUtils.httpPost(MyApplication.HTTP_ROOT + "/rest" + path, form);
			// A null reply leaves dfs as constructed, with no return value set.
			if(reply != null)
			{
				JsonObject o = JsonParser.parseString(reply).getAsJsonObject();
				JsonElement msg = o.get("msg");
				// Success needs a "code" field whose text is exactly "200". A reply without "code"
				// counts as a failure, but its msg is still copied as the reason.
				dfs.setSuccess(o.has("code") && "200".equals(o.get("code").getAsString()));
				if(msg != null && !msg.isJsonNull())
					dfs.setReturnValue(msg.isJsonPrimitive() ? msg.getAsString() : msg.toString());
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "调用REST接口" + path + "出错：" + e.getMessage(), e);
			// Network errors and a reply that is not a JSON object both end up here; the return
			// value stays unset.
			dfs.setSuccess(false);
		}
		return dfs;
	}

	/**
	 * Any Gson failure is logged and turned into null, so callers check for null instead of
	 * catching exceptions.
	 */
	private static <T> T fromJson(String json, Type type)
	{
		try
		{
			return new Gson().fromJson(json, type);
		}
		catch (Exception e)
		{
			Log.w(TAG, "服务端返回的数据无法解析：" + json, e);
			return null;
		}
	}

	// ------------------------------------------------------------------ 登录和用户

	/** 登录：uid 为手机号 */
	public static DataFromServer submitLoginToServer(String uid, String password)
	{
		return post("/login", "uid", uid, "password", password);
	}

	/**
	 * 解析登录成功时的用户信息（本地用户）。
	 *
	 * @return 数据无效时返回null
	 */
	public static RosterElementEntityT parseLoginFromServer(String json)
	{
		Map<String, Object> map = DataTransfer.getMapForJson(json);
		// Without "user_uid" the data is not treated as a logged-in user.
		if(map == null || map.get("user_uid") == null)
			return null;

		RosterElementEntityT u = new RosterElementEntityT();
		DataTransfer.getEntityForMap(u, map);
		// 昵称和性别在RosterElementEntityT里另有同名字段，父类的要另外设置
		u.setNickname((String) map.get("nickname"));
		u.setUser_sex((String) map.get("user_sex"));
		return u;
	}

	/**
	 * 解析登录成功时一并返回的好友备注（uid→备注）。
	 */
	public static Map<String, String> parseFriendRemarksFromLogin(String json)
	{
		Map<String, String> remarks = new HashMap<String, String>();
		Map<String, Object> map = DataTransfer.getMapForJson(json);
		// The "remarks" value must itself be a string of JSON text, which is parsed a second time;
		// a non-string value there would fail the cast.
		Map<String, Object> fromServer = (map == null || map.get("remarks") == null) ? null
				: DataTransfer.<Object>getMapForJson((String) map.get("remarks"));
		if(fromServer != null)
		{
			for(Map.Entry<String, Object> e : fromServer.entrySet())
				remarks.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
		}
		return remarks;
	}

	/** 按uid（或邮箱）查询一个用户的信息 */
	public static DataFromServer submitGetFriendInfoToServer(boolean useMail, String mail, String uid)
	{
		// uid is always sent; mail is sent as an empty field unless useMail is true.
		return post("/friendInfo", "uid", uid, "mail", useMail ? mail : "");
	}

	public static RosterElementEntity parseGetFriendInfoFromServer(String json)
	{
		return fromJson(json, RosterElementEntity.class);
	}

	/** 查询一个用户的相册照片预览列表 */
	public static DataFromServer queryPhotosPreviewListFromServer(String uid)
	{
		return post("/photos", "uid", uid);
	}

	/** 检查是否有新版本：verCode 为本机APK的版本号 */
	public static DataFromServer submitCheckUpdateToServer(String verCode)
	{
		return post("/checkUpdate", "version", verCode);
	}

	public static AutoUpdateInfoFromServer parseCheckUpdateFromServer(String json)
	{
		return fromJson(json, AutoUpdateInfoFromServer.class);
	}

	// ------------------------------------------------------------------ 好友

	public static DataFromServer submitGetRosterToServer(String uid)
	{
		return post("/roster", "uid", uid);
	}

	public static ArrayList<RosterElementEntity> parseGetRosterFromServer(String json)
	{
		return parseUsers(json);
	}

	/** 取离线时收到的加好友请求（取后服务端即不再给出） */
	public static DataFromServer submitGetOfflineAddFriendsReqToServer(String uid)
	{
		return post("/offlineFriendRequests", "uid", uid);
	}

	public static ArrayList<RosterElementEntity> parseGetOfflineAddFriendsReqFromServer(String json)
	{
		return parseUsers(json);
	}

	public static DataFromServer submitDeleteFriendToServer(String localUid, String friendUid)
	{
		return post("/deleteFriend", "uid", localUid, "friend_uid", friendUid);
	}

	private static ArrayList<RosterElementEntity> parseUsers(String json)
	{
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// RosterElementEntity objects rather than maps. A failed parse becomes an empty list.
		ArrayList<RosterElementEntity> users = fromJson(json, new TypeToken<ArrayList<RosterElementEntity>>(){}.getType());
		return users == null ? new ArrayList<RosterElementEntity>() : users;
	}

	// ------------------------------------------------------------------ 离线消息

	/**
	 * 取离线时好友发来的聊天消息（取后服务端即删除）。
	 *
	 * @param friendUid 只取此好友发来的；为null时取全部
	 */
	public static DataFromServer submitGetOfflineChatMessagesToServer(String uid, String friendUid)
	{
		// A null friendUid reaches post and is sent as an empty from_uid field.
		return post("/offlineMessages", "uid", uid, "from_uid", friendUid);
	}

	public static ArrayList<OfflineMsgDTO> parseGetOfflineChatMessagesFromServer(String json)
	{
		ArrayList<OfflineMsgDTO> rows = fromJson(json, new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
		// Never null: a failed parse gives an empty list, so callers can loop over the result
		// directly.
		return rows == null ? new ArrayList<OfflineMsgDTO>() : rows;
	}

	// ------------------------------------------------------------------ 群

	public static DataFromServer submitGetGroupsListToServer(String uid)
	{
		return post("/groups", "uid", uid);
	}

	public static ArrayList<GroupEntity> parseGetGroupsListFromServer(String json)
	{
		ArrayList<GroupEntity> groups = fromJson(json, new TypeToken<ArrayList<GroupEntity>>(){}.getType());
		return groups == null ? new ArrayList<GroupEntity>() : groups;
	}

	public static DataFromServer submitGetGroupInfoToServer(String gid, String myUid)
	{
		return post("/groupInfo", "gid", gid, "uid", myUid);
	}

	public static GroupEntity parseGetGroupInfoFromServer(String json)
	{
		return fromJson(json, GroupEntity.class);
	}

	// ------------------------------------------------------------------ 礼物和积分

	/** 全部礼物：[[ident,name,price,res_drawable_id,res_dialogue],...] */
	public static DataFromServer queryGiftsFromServer()
	{
		// Sends an empty form, since no fields are needed.
		return post("/gifts");
	}

	/** 用户礼物包中的礼物：[[ident,name,price,res_drawable_id,quantity],...] */
	public static DataFromServer queryUserGiftsFromServer(String uid)
	{
		return post("/userGifts", "uid", uid);
	}

	public static DataFromServer queryUserScoreFromServer(String uid)
	{
		return post("/score", "uid", uid);
	}

	public static DataFromServer submitSendGiftToFriendFromServer(String srcUid, String destUid, String giftIdent)
	{
		return post("/sendGift", "src_uid", srcUid, "dest_uid", destUid, "ident", giftIdent);
	}

	/** 把礼物包中的礼物全部兑换为积分 */
	public static DataFromServer submitGiftToJifenFromServer(String uid)
	{
		return post("/giftToScore", "uid", uid);
	}

	public static GiftProcessResult parseSendGiftToFriendFromServer(String json)
	{
		return fromJson(json, GiftProcessResult.class);
	}
}
