/*
 * Reacts to the IM link's login and disconnect events by updating app state and notifying
 * whichever observers have been registered through the setters; a null observer field means no one
 * is listening. A login reply with code 0 fires the launch observer once, then starts the roster
 * and group refreshes and the two offline queries. Any other code shows an error toast. A
 * disconnect sets every friend offline. Both events also notify the network-status observer and,
 * if it is set, the video-chat observer.
 */
package com.solnodor.chengxinchat.network.im;

import android.content.Context;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.vv.VideoActivityNew;
import com.solnodor.chengxinchat.network.http.async.QueryOfflineBeAddFriendsReqAsync;
import com.solnodor.chengxinchat.network.http.async.QueryOfflineChatMsgAsync;

import java.text.MessageFormat;
import java.util.Observer;

import net.openmob.mobileimsdk.android.event.ChatBaseEvent;

public class ChatBaseEventListener implements ChatBaseEvent {
	private static final String TAG = ChatBaseEventListener.class.getSimpleName();
	
	private Context context = null;
	private VideoActivityNew.BaseEventForVideoChatObserver baseEventForVideoChatObserver = null;
	private Observer loginOkForLaunchObserver = null;
	private Observer networkStatusObserver = null;
	
	/**
	 * Runs only after a login reply with code 0. It uses the stored context for both provider
	 * refreshes and for the two offline-query tasks.
	 */
	private void afterLinkSucess() {
		// 同步好友列表
		MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().refreshRosterAsync(context);
		// 同步群列表
		MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().refreshGroupsListAsync(context);
		// 登录成功后，处理可能存在的离线消息
		new QueryOfflineChatMsgAsync(context).execute();
		// 登录成功后，处理可能离线时收到的加好友请求
		new QueryOfflineBeAddFriendsReqAsync(context).execute();
	}

	public ChatBaseEventListener(Context context) {
		this.context = context;
	}
	
	@Override
	public void onLinkCloseMessage(int dwErrorCode) {
		Log.e(TAG, "服务器连接已断开，error："+dwErrorCode);
		
		// 通知网络状态观察者
		if(networkStatusObserver != null) {
			// Both arguments are null, so the observer gets no data with the call and must read
			// the current link state itself.
			networkStatusObserver.update(null, null);
		}
		
		// 如果视频在聊天中，则回调一个消息
		if(baseEventForVideoChatObserver != null)
			baseEventForVideoChatObserver.onChatLinkCloseMessage_atVideoChatting(dwErrorCode);
		
		// 网络状态变化为“已断开”了，设置好友为“离线”状态
		MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().offlineAll();
	}

	@Override
	public void onLoginMessage(int dwErrorCode) {
		// Zero is the only success code; any other value, including a negative one, takes the
		// failure branch and is shown in the toast.
		if(dwErrorCode == 0) {
			Log.i(TAG, "连接IM服务器成功！服务端响应码="+dwErrorCode);
			
			if(loginOkForLaunchObserver != null) {
				loginOkForLaunchObserver.update(null, dwErrorCode);
				// The field is cleared after its first success, so a later successful reconnect
				// does not fire it again unless a new observer is set.
				loginOkForLaunchObserver = null;
			}
			// 登录成功后要做的事，在此方法里.
			afterLinkSucess();
		}
		else {
			// MessageFormat puts the numeric code into the login_failure_by_code string resource.
			WidgetUtils.showToast(context
					, MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), dwErrorCode)
					, WidgetUtils.ToastType.ERROR);
			Log.e(TAG, "与IM服务器连接失败，错误代码："+dwErrorCode);
		}
		
		// This runs on both success and failure, after the launch observer and the post-login
		// tasks have been started.
		if(networkStatusObserver != null) {
			networkStatusObserver.update(null, null);
		}
		
		// 如果视频在聊天中，则回调一个消息
		if(baseEventForVideoChatObserver != null)
			baseEventForVideoChatObserver.onChatLoginMessage_atVideoChatting(dwErrorCode);
	}

	public Observer getLoginOkForLaunchObserver() {
		return loginOkForLaunchObserver;
	}

	public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver) {
		this.loginOkForLaunchObserver = loginOkForLaunchObserver;
	}

	public VideoActivityNew.BaseEventForVideoChatObserver getBaseEventForVideoChatObserver() {
		return baseEventForVideoChatObserver;
	}

	public void setBaseEventForVideoChatObserver(
			VideoActivityNew.BaseEventForVideoChatObserver baseEventForVideoChatObserver) {
		this.baseEventForVideoChatObserver = baseEventForVideoChatObserver;
	}
	
	public Observer getNetworkStatusObserver() {
		return networkStatusObserver;
	}

	public void setNetworkStatusObserver(Observer networkStatusObserver) {
		this.networkStatusObserver = networkStatusObserver;
	}
}
