/*
 * Holds one login session of the chat client: it creates the two IM event listeners once, hands
 * them to the IM and audio/video SDKs on login, and keeps the per-session data providers, the
 * logged-in user and which chat screens are in front. login must come first; logout disconnects
 * both SDKs, and release then drops all session state by building fresh providers and nulling the
 * user and front-screen markers. The listeners survive release, so a later login reuses them.
 */
package com.solnodor.chengxinchat;

import android.content.Context;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.alarm.AlarmsProvider;
import com.solnodor.chengxinchat.logic.chat_friend.gift.GiftsProvider;
import com.solnodor.chengxinchat.logic.chat_friend.impl.FriendsListProvider;
import com.solnodor.chengxinchat.logic.chat_friend.impl.MessagesProvider;
import com.solnodor.chengxinchat.logic.chat_friend.vv.IVideoActivity;
import com.solnodor.chengxinchat.logic.chat_group.impl.GroupsMessagesProvider;
import com.solnodor.chengxinchat.logic.chat_group.impl.GroupsProvider;
import com.solnodor.chengxinchat.network.im.ChatBaseEventListener;
import com.solnodor.chengxinchat.network.im.ChatTransDataEventListener;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.x52im.rainbowav.sdk.AVClient;

/**
 * IM客户端的管理者：IM事件的监听者（接到IM SDK和音视频SDK上），登录用户的信息，
 * 好友、群、消息、提醒等数据的提供者，以及当前在前台的聊天对象。退出登录时全部清空。
 * <p>
 * 须在主线程上创建：事件监听者的Handler绑定在创建它的线程上。
 */
public class IMClientManager
{
	private Context context = null;

	private ChatBaseEventListener baseEventListener = null;
	private ChatTransDataEventListener transDataListener = null;

	private FriendsListProvider friendsListProvider = null;
	private GroupsProvider groupsProvider = null;
	private MessagesProvider messagesProvider = null;
	private GroupsMessagesProvider groupsMessagesProvider = null;
	private AlarmsProvider alarmsProvider = null;

	/** 登录用户（同时是 getLocalUserInfo 和 getLocalUserInfoT 的对象），未登录时为null */
	private RosterElementEntityT localUserInfo = null;

	/** 在前台的好友聊天界面的好友uid，没有时为null */
	private String currentFrontChattingUserUID = null;
	/** 在前台的临时聊天界面的对方uid，没有时为null */
	private String currentFrontTempChattingUserUID = null;
	/** 在前台的群聊界面的群id，没有时为null */
	private String currentFrontGroupChattingGroupID = null;
	/** 正在进行的音视频（或实时语音）聊天，没有时为null */
	private IVideoActivity currentVideoChattingActivity = null;

	public IMClientManager(Context context)
	{
		// Keeps the application context, so the manager can outlive any Activity that created it
		// without holding on to it.
		this.context = context.getApplicationContext();
		// The listeners are made once here and never replaced; resetDatas leaves them alone.
		baseEventListener = new ChatBaseEventListener(this.context);
		transDataListener = new ChatTransDataEventListener(this.context);
		resetDatas();
	}

	/**
	 * Replaces each provider with a new instance rather than clearing it, so references taken
	 * before a reset keep the old data while the getters return the new, empty ones.
	 */
	private void resetDatas()
	{
		friendsListProvider = new FriendsListProvider();
		groupsProvider = new GroupsProvider();
		messagesProvider = new MessagesProvider();
		groupsMessagesProvider = new GroupsMessagesProvider();
		alarmsProvider = new AlarmsProvider(context);
		// 礼物包是登录用户的，换了用户须重新加载
		GiftsProvider.getInstance().getGiftInPackageMeta(false, context).clearAll();
		localUserInfo = null;
		currentFrontChattingUserUID = null;
		currentFrontTempChattingUserUID = null;
		currentFrontGroupChattingGroupID = null;
		currentVideoChattingActivity = null;
	}

	/**
	 * 以该用户登录IM服务器（在后台连接），结果由 ChatBaseEventListener.onLoginMessage 通知。
	 * 同时该用户登录到音视频SDK上，其事件交给 ChatTransDataEventListener。
	 */
	public void login(RosterElementEntityT localUser, String password)
	{
		// Stored before connecting, so getLocalUserInfo already returns this user while the login
		// result is still pending.
		this.localUserInfo = localUser;
		ClientCoreSDK sdk = ClientCoreSDK.getInstance();
		sdk.setServer(MyApplication.IM_SERVER_HOST, MyApplication.IM_SERVER_PORT);
		// Both listeners are registered before sdk.login, so the login result has a receiver when
		// it arrives.
		sdk.setChatBaseEvent(baseEventListener);
		sdk.setChatTransDataEvent(transDataListener);
		// The uid must be numeric: Long.parseLong throws NumberFormatException otherwise, before
		// the IM login is started.
		AVClient.login(Long.parseLong(localUser.getUser_uid()), transDataListener);
		sdk.login(localUser.getUser_uid(), password);
	}

	/**
	 * 退出登录：断开IM（须在非UI线程调用），退出音视频SDK。
	 * 之后须在UI线程上调用 release 清空数据。
	 */
	public void logout()
	{
		ClientCoreSDK.getInstance().logout();
		// With no user stored there is no uid to parse, so the audio/video logout is skipped.
		if(localUserInfo != null)
			AVClient.logout(Long.parseLong(localUserInfo.getUser_uid()));
	}

	/** 清空登录用户和所有数据（UI线程上调用） */
	public void release()
	{
		resetDatas();
	}

	public ChatBaseEventListener getBaseEventListener()
	{
		return baseEventListener;
	}

	public ChatTransDataEventListener getTransDataListener()
	{
		return transDataListener;
	}

	public FriendsListProvider getFriendsListProvider()
	{
		return friendsListProvider;
	}

	public GroupsProvider getGroupsProvider()
	{
		return groupsProvider;
	}

	public MessagesProvider getMessagesProvider()
	{
		return messagesProvider;
	}

	public GroupsMessagesProvider getGroupsMessagesProvider()
	{
		return groupsMessagesProvider;
	}

	public AlarmsProvider getAlarmsProvider()
	{
		return alarmsProvider;
	}

	/**
	 * Returns the same object as getLocalUserInfoT, only typed as the base class.
	 */
	public RosterElementEntity getLocalUserInfo()
	{
		return localUserInfo;
	}

	public RosterElementEntityT getLocalUserInfoT()
	{
		return localUserInfo;
	}

	public String getCurrentFrontChattingUserUID()
	{
		return currentFrontChattingUserUID;
	}

	public void setCurrentFrontChattingUserUID(String currentFrontChattingUserUID)
	{
		this.currentFrontChattingUserUID = currentFrontChattingUserUID;
	}

	public String getCurrentFrontTempChattingUserUID()
	{
		return currentFrontTempChattingUserUID;
	}

	public void setCurrentFrontTempChattingUserUID(String currentFrontTempChattingUserUID)
	{
		this.currentFrontTempChattingUserUID = currentFrontTempChattingUserUID;
	}

	public String getCurrentFrontGroupChattingGroupID()
	{
		return currentFrontGroupChattingGroupID;
	}

	public void setCurrentFrontGroupChattingGroupID(String currentFrontGroupChattingGroupID)
	{
		this.currentFrontGroupChattingGroupID = currentFrontGroupChattingGroupID;
	}

	public IVideoActivity getCurrentVideoChattingActivity()
	{
		return currentVideoChattingActivity;
	}

	public void setCurrentVideoChattingActivity(IVideoActivity currentVideoChattingActivity)
	{
		this.currentVideoChattingActivity = currentVideoChattingActivity;
	}
}
