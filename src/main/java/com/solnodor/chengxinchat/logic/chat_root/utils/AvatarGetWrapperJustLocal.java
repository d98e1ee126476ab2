/*
 * Holds the local user's avatar bitmap for a chat screen. refreshAvatar reads it from the cache at
 * 120×120 and can start an async server fetch that replaces the field when it completes.
 * getLocalAvatarBitmap returns whatever is current, and releaseAvatarBitmap drops the reference.
 */
package com.solnodor.chengxinchat.logic.chat_root.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.logic.more.avatar.TryGetAvatarAsync;

/**
 * 聊天界面中“我”的头像：先取本地缓存，需要时再从服务端获取。
 */
public class AvatarGetWrapperJustLocal
{
	// 聊天列表中头像的读取尺寸
	protected final static int AVATAR_SIZE = 120;

	/**
	 * Shared with AvatarGetWrapper, which also uses it for the friend's avatar.
	 */
	protected Activity parentActivity = null;

	private Bitmap localAvatarBitmap = null;

	public AvatarGetWrapperJustLocal(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	/**
	 * @param tryServer 是否还要从服务端获取最新的头像
	 */
	public void refreshAvatar(boolean tryServer)
	{
		RosterElementEntity localUser = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
		// Without local user info nothing is read, and any earlier bitmap stays in place.
		if(localUser == null)
			return;
		localAvatarBitmap = AvatarHelper.getUserCachedAvatarBitmap(parentActivity, localUser.getUser_uid(), AVATAR_SIZE, AVATAR_SIZE);
		if(tryServer)
		{
			new TryGetAvatarAsync(parentActivity, localUser.getUser_uid(), AVATAR_SIZE, AVATAR_SIZE)
			{
				@Override
				protected void avatarDownloadOver(Bitmap fromNet)
				{
					// Runs after the download ends, so readers before that see the cached bitmap.
					localAvatarBitmap = fromNet;
				}
			}.execute();
		}
	}

	/**
	 * 界面退出时释放对头像的引用。
	 */
	public void releaseAvatarBitmap()
	{
		localAvatarBitmap = null;
	}

	public Bitmap getLocalAvatarBitmap()
	{
		return localAvatarBitmap;
	}
}
