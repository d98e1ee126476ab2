/*
 * Asks the server, off the main thread, for friend requests that other users sent while this user
 * was offline, and turns them into one merged alarm. The static queryOfflineBeAddFriendsReq makes
 * the request and can also be called on its own; it needs the locally stored user info to get the
 * uid. onPostExecute parses a successful reply and, if at least one request came back, passes the
 * first entry and the total count to the alarms provider. The other entries are not kept, and a
 * failed reply is only logged.
 */
package com.solnodor.chengxinchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 查询离线时别人向自己发起过的好友请求。
 */
public class QueryOfflineBeAddFriendsReqAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private Context context = null;
	
	public QueryOfflineBeAddFriendsReqAsync(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected DataFromServer doInBackground(String... params)
	{
		// The String parameters are ignored; the uid comes from the locally stored user info.
		return queryOfflineBeAddFriendsReq(context);
	}

	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		if(dfs != null && dfs.isSuccess())
		{
			 // 即时地将离线时别人给发的好友请求展示为一条“呼吸”提醒
			ArrayList<RosterElementEntity> srcFriendsReq = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer((String)dfs.getReturnValue());

			// A null or empty list adds no alarm and logs nothing, because the request itself
			// succeeded.
			if(srcFriendsReq != null && srcFriendsReq.size()>0)
			{
				Log.d(QueryOfflineBeAddFriendsReqAsync.class.getSimpleName(), "离线好友请求读取成功，共有请求数："+srcFriendsReq.size());
				
				// 取时间上最新的那个加好友请求记录，然后将它用作任务栏消息提醒的展示数据
				// 提示：其它请求记录的数据将被直接丢掉，没有额外的存储需要（此提示信息只是用
				//            来做“加好友”请求即时性能的作用演示而已，真正的加好友请求界面还是
				//             要以从本地存储的加好友请求记录表中查询到的数据为准）
				RosterElementEntity latestRee = srcFriendsReq.get(0);
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAddFriendReqMergeAlarm(latestRee, srcFriendsReq.size(), true, false);
			}
		}
		else
		{
			Log.e(QueryOfflineBeAddFriendsReqAsync.class.getSimpleName(), "离线好友请求从服务端获取失败.");
		}
	}
	
	public static DataFromServer queryOfflineBeAddFriendsReq(Context context)
	{
		RosterElementEntity userInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		
		// 本地没有自已的用户信息（本应用是绝不应该出现这种极端异常情况的，
		// 但此处做一下容错处理，以免本地存储被用户非正常删除，导致应用运
		// 行的不稳定情况）
		if(userInfo == null)
		{
			ToolKits.fatalErrorAlert(context);
			// Without local user info, the method returns this result instead of contacting the
			// server.
			return DataFromServer.createDefaultFailed();
		}
		
		return HttpRestHelper.submitGetOfflineAddFriendsReqToServer(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
	}
}
