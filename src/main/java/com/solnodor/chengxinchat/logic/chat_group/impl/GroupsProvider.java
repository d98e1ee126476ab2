/*
 * Keeps the local user's groups in an ArrayListObservable so that observers see changes. Lookups
 * go through getGroupInfoByGid and the private getIndex, which searches the list for the object
 * the lookup returned. putGroup, updateGroup and remove build on that index.
 * refreshGroupsListAsync replaces the whole list with the server's.
 */
package com.solnodor.chengxinchat.logic.chat_group.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

/**
 * 群列表数据的提供者：本地用户所在的群。世界频道不在列表中，但每个用户都在其中（getGroupInfoByGid 总能查到它）。
 */
public class GroupsProvider
{
	private static final String TAG = GroupsProvider.class.getSimpleName();

	private ArrayListObservable<GroupEntity> groupsListData = new ArrayListObservable<GroupEntity>();

	/** 世界频道（所有在线用户）的群信息 */
	public static GroupEntity getDefaultWorldChatEntity()
	{
		GroupEntity ge = new GroupEntity();
		ge.setG_id(GroupEntity.WORLD_CHAT_GID);
		ge.setG_name("世界频道");
		return ge;
	}

	/** @return 世界频道时返回 getDefaultWorldChatEntity()，不在群列表中时返回null */
	public GroupEntity getGroupInfoByGid(String gid)
	{
		// The world channel gets a new entity on each call and is never looked up in the list.
		if(GroupEntity.isWorldChat(gid))
			return getDefaultWorldChatEntity();
		for(GroupEntity ge : groupsListData.getDataList())
		{
			if(ge.getG_id().equals(gid))
				return ge;
		}
		return null;
	}

	private int getIndex(String gid)
	{
		// A gid not in the list makes the lookup return null, and indexOf(null) then matches
		// nothing unless the list holds a null, so the result is -1.
		return groupsListData.getDataList().indexOf(getGroupInfoByGid(gid));
	}

	/** 放入一个（新加入的）群，放在最前，已有同gid的群时先删除 */
	public void putGroup(GroupEntity ge)
	{
		int index = getIndex(ge.getG_id());
		// The old entry is removed first so the gid appears once; the new entity then goes to
		// index 0.
		if(index != -1)
			groupsListData.remove(index, false);
		groupsListData.add(0, ge);
	}

	/** 以最新的群信息替换列表中的该群（位置不变），不在列表中时放入 */
	public void updateGroup(GroupEntity ge)
	{
		int index = getIndex(ge.getG_id());
		if(index == -1)
		{
			putGroup(ge);
			return;
		}
		// The list is changed through getDataList, and observers are then told with an explicit
		// set update carrying the new entity.
		groupsListData.getDataList().set(index, ge);
		groupsListData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<GroupEntity>(ArrayListObservable.UpdateTypeToObserver.set, ge));
	}

	public void remove(String gid)
	{
		int index = getIndex(gid);
		if(index != -1)
			groupsListData.remove(index, true);
	}

	/** 异步从服务端取本地用户的群列表，取到后替换整个列表 */
	public void refreshGroupsListAsync(final Context context)
	{
		new AsyncTask<Object, Integer, DataFromServer>()
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
				// With no local user the task returns a default failure instead of sending a
				// request, and onPostExecute logs it.
				if(localUser == null)
					return DataFromServer.createDefaultFailed();
				return HttpRestHelper.submitGetGroupsListToServer(localUser.getUser_uid());
			}

			@Override
			protected void onPostExecute(DataFromServer dfs)
			{
				// On success the parsed list replaces the whole list in one call; on failure the
				// old list stays.
				if(dfs.isSuccess())
					groupsListData.putDataList(HttpRestHelper.parseGetGroupsListFromServer((String) dfs.getReturnValue()), true);
				else
					Log.w(TAG, "群列表从服务端获取失败：" + dfs.getReturnValue());
			}
		}.execute();
	}
}
