/*
 * Keeps each group's message-tone switch in one private SharedPreferences file, with one boolean
 * per group under a fixed prefix followed by the gid.
 */
package com.solnodor.chengxinchat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地偏好设置。
 */
public class PreferencesToolkits
{
	private final static String PREFERENCES_NAME = "chengxin_preferences";

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 设置某群（gid为"-1"时是世界频道）的新消息提示音是否开启。
	 */
	public static void setGroupMsgToneOpen(Context context, boolean open, String gid)
	{
		// apply() updates the in-memory values at once and writes them to disk in the background.
		getPreferences(context).edit().putBoolean("group_msg_tone_" + gid, open).apply();
	}

	/**
	 * @return 该群的新消息提示音是否开启，未设置过时为开启
	 */
	public static boolean isGroupMsgToneOpen(Context context, String gid)
	{
		// A gid that was never written reads as true, so tones start switched on.
		return getPreferences(context).getBoolean("group_msg_tone_" + gid, true);
	}
}
