/*
 * Builds a group avatar's download URL by appending the gid as a query parameter to the server
 * root.
 */
package com.solnodor.chengxinchat.logic.sns_group;

import android.content.Context;

import com.solnodor.chengxinchat.MyApplication;

/**
 * 群的公共方法（应用中没有群列表界面，这里只有群头像的地址）。
 */
public class GroupsActivity
{
	/**
	 * @return 群头像在服务端的下载地址，也用作本地头像缓存的键
	 */
	public static String getGroupAvatarDownloadURL(Context context, String gid)
	{
		return MyApplication.HTTP_ROOT + "/rest/groupAvatar?gid=" + gid;
	}
}
