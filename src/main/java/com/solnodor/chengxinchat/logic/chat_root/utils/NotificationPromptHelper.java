/*
 * Posts Android status-bar notifications for chat and friend events, each opening a screen when
 * tapped. Every public method only picks a kind tag, a key (a user or group id), a title, a text
 * and a target intent, then hands them to notify, which builds and posts the notification. The
 * system keys each notification by the kind plus the key's hash, so a newer one of the same kind
 * for the same user or group replaces the older one, while different kinds stay side by side.
 */
package com.solnodor.chengxinchat.logic.chat_root.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.newfriend.NewFriendActivity;
import com.solnodor.chengxinchat.utils.IntentFactory;

/**
 * 系统状态栏通知：点击后打开相应的界面。同一类通知对同一个对象（用户或群）只保留最新的一条。
 */
public class NotificationPromptHelper
{
	/**
	 * The single channel used for every notification on Android 8.0 and later.
	 */
	private final static String CHANNEL_ID = "chengxin_messages";

	public static void showRecievedFriendMessageNotivication(Context context, String uid, String nickName, String text)
	{
		notify(context, "friend_message", uid, nickName, text, IntentFactory.createChatIntent(context, uid));
	}

	public static void showATempChatMsgNotivication(Context context, int msgType, String message, String uid, String nickName)
	{
		// The stranger's nickname gets a stranger suffix, and the raw message is turned into
		// display text according to its message type.
		notify(context, "temp_message", uid, nickName + "（陌生人）"
				, ChatDataHelper.parseMessageForShow(context, message, msgType)
				, IntentFactory.createTempChatIntent(context, uid, nickName));
	}

	public static void showGroupChatMsgNotivication(Context context, String gid, String gname, String text)
	{
		notify(context, "group_message", gid, gname, text, IntentFactory.createGroupChatIntent(context, gid, gname));
	}

	/**
	 * 加好友请求出错（服务端的回应），点击打开添加朋友界面。
	 */
	public static void showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(Context context, String errorMessage)
	{
		// The key is empty, so all add-friend errors share one slot and each new error replaces
		// the previous one.
		notify(context, "add_friend_error", "", "加好友请求未成功", errorMessage, new Intent(context, NewFriendActivity.class));
	}

	public static void showAddFriendRequestNotivication(Context context, RosterElementEntity srcUserInfo)
	{
		notify(context, "add_friend_request", srcUserInfo.getUser_uid(), "新的好友请求"
				, srcUserInfo.getNickname() + "请求添加你为好友"
				, IntentFactory.createVerificationRemindersActivityIntent(context));
	}

	public static void showNewFriendAddSucessNotivication(Context context, String nickName, String uid)
	{
		notify(context, "add_friend_success", uid, "新好友", nickName + "已成为你的好友，现在可以聊天了"
				, IntentFactory.createChatIntent(context, uid));
	}

	public static void showAddFriendBeRejectNotivication(Context context, RosterElementEntity userInfo)
	{
		notify(context, "add_friend_reject", userInfo.getUser_uid(), "好友请求被拒绝"
				, userInfo.getNickname() + "拒绝了你的加好友请求"
				, IntentFactory.createFriendInfoIntent(context, userInfo));
	}

	public static void showVoiceAndVideoRequestNotivication(Context context, String uid, String nickName)
	{
		notify(context, "video_request", uid, "视频聊天请求", nickName + "请求与你视频聊天"
				, IntentFactory.createChatIntent(context, uid));
	}

	/**
	 * 点击进入与该好友的聊天界面，并带上请求时间（聊天界面据此判断请求是否已过期）。
	 */
	public static void showRealTimeVoiceRequestNotivication(Context context, String uid, String nickName)
	{
		// The request time is taken when the notification is posted, not when it is tapped.
		notify(context, "voice_request", uid, "实时语音请求", nickName + "请求与你实时语音聊天"
				, IntentFactory.createChatIntent(context, uid, true, System.currentTimeMillis()));
	}

	public static void showMyselfBeInvitedGroupNotivication(Context context, String gname, String gid)
	{
		notify(context, "group_invited", gid, "群聊邀请", "你已被邀请加入群聊“" + gname + "”"
				, IntentFactory.createGroupChatIntent(context, gid, gname));
	}

	private static void notify(Context context, String kind, String key, String title, String text, Intent intent)
	{
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if(Build.VERSION.SDK_INT >= 26)
		{
			// Runs on every call; creating a channel that already exists with the same values does
			// nothing, so in effect it only registers the channel once.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
			builder = new Notification.Builder(context);

		// The context may not be an Activity, and starting an activity from such a context needs a
		// new task; the flag is added to the caller's own intent object.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code differs per kind and key, so FLAG_UPDATE_CURRENT only refreshes the
		// PendingIntent for the same kind and target; with one shared code, intents differing only
		// in extras would share a PendingIntent and overwrite each other's extras.
		PendingIntent pi = PendingIntent.getActivity(context, (kind + key).hashCode(), intent
				, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Auto-cancel removes the notification once it is tapped.
		builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text)
				.setAutoCancel(true).setContentIntent(pi);
		nm.notify(kind, key.hashCode(), builder.build());
	}
}
