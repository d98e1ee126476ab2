/*
 * Fetches chat messages the server stored while the user was offline and replays them into local
 * chat history. doInBackground posts the request off the UI thread. onPostExecute parses the rows
 * on the UI thread and hands each one to addMessage, which routes it by chat type to the friend,
 * temporary or group data helper. For temporary and group chats, recall rows are rebuilt into
 * recall JSON first.
 */
package com.solnodor.chengxinchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.solnodor.chengxinchat.IMClientManager;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TChatDataHelper;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 取离线时收到的聊天消息（好友、临时聊天、群聊），并像实时收到的一样加入聊天记录和提醒：
 * execute() 取全部，execute(uid) 只取该用户发来的。只在最后一条时提示声音和通知。
 */
public class QueryOfflineChatMsgAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = QueryOfflineChatMsgAsync.class.getSimpleName();

	private Context context = null;

	public QueryOfflineChatMsgAsync(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// Without a logged-in user there is no uid to ask for, so a default failed result is
		// returned and onPostExecute only logs it.
		if(localUser == null)
			return DataFromServer.createDefaultFailed();
		return HttpRestHelper.submitGetOfflineChatMessagesToServer(localUser.getUser_uid()
				, (params != null && params.length > 0) ? params[0] : null);
	}

	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		if(!dfs.isSuccess())
		{
			Log.e(TAG, "离线消息从服务端获取失败：" + dfs.getReturnValue());
			return;
		}

		ArrayList<OfflineMsgDTO> rows = HttpRestHelper.parseGetOfflineChatMessagesFromServer((String) dfs.getReturnValue());
		Log.d(TAG, "离线消息读取成功，共" + rows.size() + "条");
		// For three rows, indexes 0 and 1 go in with isLast false and index 2 with true, so a
		// whole batch produces one reminder.
		for(int i = 0; i < rows.size(); i++)
			addMessage(rows.get(i), i == rows.size() - 1);
	}

	/**
	 * 一条离线消息：chat_type "0" 好友，"1" 临时聊天，"2" 群聊；msg_content2 为消息指纹
	 * （撤回时为被撤回消息的指纹）。
	 */
	private void addMessage(OfflineMsgDTO row, boolean isLast)
	{
		IMClientManager im = MyApplication.getInstance(context).getIMClientManager();
		// history_time2 is converted to a long and used as the message time.
		long time = CommonUtils.getLongValue(row.getHistory_time2());
		String fp = row.getMsg_content2();

		if("1".equals(row.getChat_type()))
		{
			MsgBody4Guest tcmd = MsgBody4Guest.constructGuestChatMsgBody(row.getMsg_type(), row.getUser_uid()
					, row.getNickName(), row.getFriend_user_uid(), row.getMsg_content());
			// isLast fills both reminder positions. Type 90 passes the recall JSON; any other type
			// passes the bare fingerprint.
			TChatDataHelper.addChatMessageData(context, tcmd, time, isLast, isLast
					, row.getMsg_type() == 90 ? recallJson(tcmd, fp) : fp, im.getTransDataListener().getAddMessagesObserver());
		}
		else if("2".equals(row.getChat_type()))
		{
			MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(row.getMsg_type(), row.getUser_uid()
					, row.getNickName(), row.getGroup_id(), row.getMsg_content());
			// The locally known group's name is preferred; the row's own group name is used only
			// when the group is not in the local list.
			GroupEntity ge = im.getGroupsProvider().getGroupInfoByGid(row.getGroup_id());
			GChatDataHelper.addChatMessageData(context, row.getGroup_id(), ge != null ? ge.getG_name() : row.getGroup_name()
					, body, time, isLast, isLast, row.getMsg_type() == 90 ? recallJson(body, fp) : fp);
		}
		else
		{
			RosterElementEntity ree = im.getFriendsListProvider().getFriendInfoByUid(row.getUser_uid());
			// Friend messages need a local roster entry to attach to, so rows from unknown senders
			// are logged and dropped.
			if(ree == null)
			{
				Log.w(TAG, "离线消息的发送者" + row.getUser_uid() + "不在好友列表中，忽略：" + row);
				return;
			}
			ChatDataHelper.addChatMessageData(context, ree, row.getMsg_content(), time, isLast, isLast
					, row.getMsg_type(), im.getTransDataListener().getAddMessagesObserver(), fp);
		}
	}

	/** 撤回通知的原始JSON：消息体外加被撤回消息的 "fingerprint"（同实时收到的撤回通知） */
	private static String recallJson(Object body, String fingerprint)
	{
		// Gson turns the body's fields into a JSON tree and "fingerprint" is added beside them. A
		// body serialized as {"a":1} with fingerprint fp1 becomes {"a":1,"fingerprint":"fp1"}.
		JsonObject o = new Gson().toJsonTree(body).getAsJsonObject();
		o.addProperty("fingerprint", fingerprint);
		return o.toString();
	}
}
