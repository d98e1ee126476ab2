/*
 * Sends and receives an in-process broadcast that tells listeners to reset one group's avatar
 * cache. All three methods go through LocalBroadcastManager with one shared action string.
 */
package com.solnodor.chengxinchat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 应用内广播：通知重置某个群的头像缓存（extra "gid"）。
 */
public class BroadcastToolKits
{
	private final static String ACTION_RESET_GROUP_AVATAR_CACHE = "com.solnodor.chengxinchat.RESET_GROUP_AVATAR_CACHE";

	public static void resetGroupAvatarCache_REGISTER(Context context, BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver
				, new IntentFilter(ACTION_RESET_GROUP_AVATAR_CACHE));
	}

	public static void resetGroupAvatarCache_UNREGISTER(Context context, BroadcastReceiver receiver)
	{
		// Removes the receiver from every filter it was registered with, not only this action.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static void resetGroupAvatarCache_SEND(Context context, String gid)
	{
		Intent intent = new Intent(ACTION_RESET_GROUP_AVATAR_CACHE);
		// Receivers read the group id from the "gid" extra.
		intent.putExtra("gid", gid);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
