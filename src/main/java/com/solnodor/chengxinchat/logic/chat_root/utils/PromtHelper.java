/*
 * Plays the device's default notification sound; all three public prompts share the same sound
 * through one private helper.
 */
package com.solnodor.chengxinchat.logic.chat_root.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * 提示音：均播放系统默认的通知声音。
 */
public class PromtHelper
{
	/**
	 * 收到新消息
	 */
	public static void messagePromt(Context context)
	{
		playNotificationSound(context);
	}

	/**
	 * 新好友添加成功
	 */
	public static void newFriendAddSucessPromt(Context context)
	{
		playNotificationSound(context);
	}

	/**
	 * 一般提醒（如加好友请求被拒绝）
	 */
	public static void tixintPromt(Context context)
	{
		playNotificationSound(context);
	}

	private static void playNotificationSound(Context context)
	{
		// getRingtone returns null when the default sound can't be loaded, and the prompt is then
		// skipped silently.
		Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext()
				, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if(ringtone != null)
			ringtone.play();
	}
}
