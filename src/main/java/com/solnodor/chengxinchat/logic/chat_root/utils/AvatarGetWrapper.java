/*
 * Extends the local user's avatar handling with the friend's. refreshAvatar fills both from the
 * cache and, when asked, starts server fetches that replace them when they finish.
 */
package com.solnodor.chengxinchat.logic.chat_root.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.logic.more.avatar.TryGetAvatarAsync;

/**
 * 一对一聊天界面中“我”和对方的头像：先取本地缓存，需要时再从服务端获取。
 */
public class AvatarGetWrapper extends AvatarGetWrapperJustLocal
{
	private String friendUid = null;

	private Bitmap friendAvatarBitmap = null;

	public AvatarGetWrapper(Activity parentActivity, String friendUid)
	{
		super(parentActivity);
		this.friendUid = friendUid;
	}

	@Override
	public void refreshAvatar(boolean tryServer)
	{
		// The parent handles the local user first; the friend is loaded afterwards even if the
		// local user is unknown.
		super.refreshAvatar(tryServer);
		friendAvatarBitmap = AvatarHelper.getUserCachedAvatarBitmap(parentActivity, friendUid, AVATAR_SIZE, AVATAR_SIZE);
		if(tryServer)
		{
			new TryGetAvatarAsync(parentActivity, friendUid, AVATAR_SIZE, AVATAR_SIZE)
			{
				@Override
				protected void avatarDownloadOver(Bitmap fromNet)
				{
					// Set asynchronously, so getFriendAvatarBitmap returns the cached image until
					// the download completes.
					friendAvatarBitmap = fromNet;
				}
			}.execute();
		}
	}

	@Override
	public void releaseAvatarBitmap()
	{
		super.releaseAvatarBitmap();
		friendAvatarBitmap = null;
	}

	public Bitmap getFriendAvatarBitmap()
	{
		return friendAvatarBitmap;
	}
}
