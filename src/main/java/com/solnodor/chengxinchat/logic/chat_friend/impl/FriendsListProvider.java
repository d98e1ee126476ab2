/*
 * Holds the signed-in user's friend list in one observable list and keeps it in step with the
 * server. Single friends are inserted with putFriend after any entry with the same uid is dropped.
 * Whole lists arrive through putFriends, called from refreshRosterSync or refreshRosterAsync.
 * Lookups scan the list by uid.
 */
package com.solnodor.chengxinchat.logic.chat_friend.impl;

import android.content.Context;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.network.http.async.RefreshRosterAsyncTask;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 好友列表数据的提供者：持有好友列表数据模型，并封装了向服务端获取好友列表的逻辑.
 * <p>
 * 调用getRosterData(Context, boolean)时，若强制刷新则先向服务端获取好友数据，否则直接返回本地已有的数据。
 */
public class FriendsListProvider 
{
	private static final String TAG = FriendsListProvider.class.getSimpleName();
	
	/** 自已好友数据列表. */
	private ArrayListObservable<RosterElementEntity> rosterData = new ArrayListObservable<RosterElementEntity>();

	/**
	 * ree must be non-null, because its uid is read first. The index applies after the old entry
	 * is removed: with [A, B, C], putFriend(2, A') removes A to leave [B, C], then inserts to give
	 * [B, C, A'].
	 */
	public void putFriend(int index, RosterElementEntity ree)
	{
		// 不允许重复的好友对象存在
		if(isUserInRoster(ree.getUser_uid()))
		{
			int oldIdx = getIndex(ree.getUser_uid());
			if(oldIdx != -1)
				this.remove(oldIdx);
			Log.d(TAG, ree.getUser_uid()+"已存在好友列表中，本次将先将老的从数据模型中删除后，再继续正常逻辑。");
		}
		
		rosterData.add(index, ree);
	}
	
	public void putFriend(RosterElementEntity ree)
	{
		this.putFriend(0, ree);
	}
	
	public void putFriends(ArrayList<RosterElementEntity> newDatas)
	{
		rosterData.putDataList(newDatas, false);
		
		// 新好友列表初始化到数据模型后，向好友列表数据模型的观察者们进行通知
		// （通知数据为列表中的最后一个元素）
		if(rosterData.getDataList().size() > 0)
		{
			// Observers get one notice of type unknow carrying the last element, not one notice
			// per friend. An empty list sends no notice.
			ArrayListObservable.UpdateDataToObserver d = new ArrayListObservable.UpdateDataToObserver<RosterElementEntity>(
					ArrayListObservable.UpdateTypeToObserver.unknow
					, rosterData.get(rosterData.getDataList().size() - 1));
			rosterData.notifyObservers(d);
		}
	}
	
	public boolean remove(int index)
	{
		return remove(index ,true);
	}
	
	public boolean remove(int index, boolean notifyObserver)
	{
		// Returns true only when the observable hands back a non-null removed element.
		return rosterData.remove(index, notifyObserver) != null;
	}
	
	/**
	 * 同步模式向服务端获取好友列表数据，获取成功将导致this.putFriends()方法的调用，实际上就是好友列表会被重新初始化.
	 * 
	 * @param context
	 * @return true表示获取成功 ，否则获取请求失败
	 * @see #refreshRosterAsync(Context)
	 */
	public boolean refreshRosterSync(Context context)
	{
		boolean sucess = false;
		DataFromServer dfs = getRosterDatasFromServer(context);
		// dfs is parsed only on success. On failure the current list is left as it was.
		if(dfs != null && dfs.isSuccess())
			sucess = true;
		
		if(sucess)
		{
			putFriends(HttpRestHelper.parseGetRosterFromServer((String)dfs.getReturnValue()));
		}
		return sucess;
	}
	
	/**
	 * 异步模式向服务端获取好友列表数据，获取成功将导致this.putFriends()方法的调用，实际上就是好友列表会被重新初始化.
	 * 
	 * @param context
	 * @see #refreshRosterSync(Context)
	 */
	public void refreshRosterAsync(Context context)
	{
		// The list is replaced inside postData with whatever the task hands over.
		new RefreshRosterAsyncTask(context){
			@Override
			protected void postData(ArrayList<RosterElementEntity> newDatas)
			{
				FriendsListProvider.this.putFriends(newDatas);
			}
		}.execute();
	}
	
	/**
	 * 获取本Roster对象所持有好友列表的引用变量（只读的，禁止更改）
	 * <p>
	 * <strong>【！特别注意，绝不应该直接修改操作本方法所返回的引用对象，而是应该调用this.remove()、this.putFriend()等本类提供的方法】</strong><p>
	 * 任何对本方法返回值对象所做的修改都将导致观察者无法收到正常通知！
	 * 
	 * @param activity
	 * @param forceRefresh true表示强制刷新（即同步向服务端发起获取好友列表的http请求），否则只返回本地已有的数据
	 * @return
	 * @see #refreshRosterAsync(Context)
	 */
	public ArrayListObservable<RosterElementEntity> getRosterData(Context activity, boolean forceRefresh)
	{
		if(forceRefresh)
		{
			// Blocks on the HTTP request. The same list object is returned whether or not the
			// refresh worked.
			refreshRosterSync(activity);
		}
		
		return rosterData;
	}
	
	public RosterElementEntity getFriendInfoByUserId(String user_id)
	{
		return getFriendInfoByUid(user_id);
	}
	
	public RosterElementEntity getFriendInfoByUid(String uid)
	{
		if(rosterData == null)
			return null;
		
		// A linear scan that returns the first entry whose uid matches. Every entry must have a
		// non-null uid, or equals throws.
		for (RosterElementEntity r : rosterData.getDataList())
		{
			if(r.getUser_uid().equals(uid))
			{
				return r;
			}
		}
		
		return null;
	}
	
	public boolean isUserInRoster(String uid)
	{
		if(rosterData == null)
			return false;
		
		for (RosterElementEntity r : rosterData.getDataList())
		{
			if(r.getUser_uid().equals(uid))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public int getIndex(String uid)
	{
		if(rosterData == null)
			return -1;
		
		// Example: with uids [a, b, c], getIndex("c") returns 2 and getIndex("d") returns -1.
		int i = 0;
		for (RosterElementEntity r : rosterData.getDataList())
		{
			if(r.getUser_uid().equals(uid))
			{
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
	public int getIndex(RosterElementEntity r)
	{
		return getIndex(r.getUser_uid());
	}

	public int onlineCount()
	{
		if(rosterData == null)
			return 0;
		
		int onlineCount = 0;
		for (RosterElementEntity r : rosterData.getDataList())
		{
			if(r.isOnline())
				onlineCount++;
		}
		return onlineCount;
	}
	
	public int size()
	{
		return rosterData.getDataList().size();
	}
	
	public void offlineAll()
	{
		if(rosterData == null)
			return;
		
		// Marks each friend offline in place; no notify call is made here.
		for (RosterElementEntity r : rosterData.getDataList())
		{
			r.offline();
		}
	}
	
	/**
	 * 从服务器获取当前用户的好友列表数据.
	 * 
	 * @param context
	 * @return
	 */
	public static DataFromServer getRosterDatasFromServer(Context context)
	{
		if(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() == null)
		{
			// With no local user there is no uid to request with. An alert is shown and a default
			// failure is returned, which refreshRosterSync treats as a failed refresh.
			ToolKits.fatalErrorAlert(context);
			return DataFromServer.createDefaultFailed();	
		}
		else
		{
			return HttpRestHelper.submitGetRosterToServer(
					MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
		}
	}
}
