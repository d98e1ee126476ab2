/*
 * Runs a roster download off the UI thread through FriendsListProvider. On success it parses the
 * result and hands the list to the subclass's postData.
 */
package com.solnodor.chengxinchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.logic.chat_friend.impl.FriendsListProvider;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 在后台从服务端取本地用户的好友列表，取到后在UI线程上交给 postData。
 */
public abstract class RefreshRosterAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
{
	private static final String TAG = RefreshRosterAsyncTask.class.getSimpleName();

	private Context context = null;

	public RefreshRosterAsyncTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		return FriendsListProvider.getRosterDatasFromServer(context);
	}

	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		// A null result counts as a failure; on failure postData is not called and only a warning
		// is logged. The parser never returns null, so postData gets at least an empty list.
		if(dfs != null && dfs.isSuccess())
			postData(HttpRestHelper.parseGetRosterFromServer((String) dfs.getReturnValue()));
		else
			Log.w(TAG, "好友列表从服务端获取失败：" + (dfs == null ? null : dfs.getReturnValue()));
	}

	/** 取到的好友列表（UI线程上调用） */
	protected abstract void postData(ArrayList<RosterElementEntity> newDatas);
}
