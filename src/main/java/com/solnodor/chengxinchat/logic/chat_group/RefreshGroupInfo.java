/*
 * Refreshes one group from the server off the UI thread. doInBackground keeps params[0] as gid for
 * later and sends the request with params[0] and params[1]. onPostExecute runs on the UI thread,
 * parses the reply, and then either updates the group in GroupsProvider or removes it.
 */
package com.solnodor.chengxinchat.logic.chat_group;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_group.impl.GroupsProvider;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

/**
 * 从服务端刷新一个群的信息到群列表：execute(gid, 本地用户uid)。已不在该群中时从群列表中删除它。
 */
public class RefreshGroupInfo extends AsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = RefreshGroupInfo.class.getSimpleName();

	private Activity activity = null;
	private String gid = null;

	public RefreshGroupInfo(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		gid = params[0];
		return HttpRestHelper.submitGetGroupInfoToServer(gid, params[1]);
	}

	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		// A failed request, or a reply that parses to null, is only logged, and the local list
		// stays as it was.
		GroupEntity ge = dfs.isSuccess() ? HttpRestHelper.parseGetGroupInfoFromServer((String) dfs.getReturnValue()) : null;
		if(ge == null)
		{
			Log.w(TAG, "群" + gid + "的信息从服务端获取失败：" + dfs.getReturnValue());
			return;
		}

		GroupsProvider gp = MyApplication.getInstance(activity).getIMClientManager().getGroupsProvider();
		if(ge.myselfIsInGroup())
			gp.updateGroup(ge);
		else
			gp.remove(gid);
	}
}
