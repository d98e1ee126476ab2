/*
 * Shows a user's avatar in an ImageView: first the sampled cached file, then, when nothing is
 * cached or the flag asks for it, a server download whose result goes through
 * avatarUpdateForDownload so subclasses can handle downloads differently.
 */
package com.solnodor.chengxinchat.logic.more.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 把用户头像显示到viewAvatar上：先显示本地缓存的头像，本地没有（或需要每次都尝试）时再从服务端获取。
 */
public class ShowUserAvatar
{
	// 当前activity
	private Activity parentActivity = null;

	protected String uidForWho = null;

	protected ImageView viewAvatar = null;

	// 对于是否需要每次都去尝试从网络获取的控制开关（本地有的情况下）
	private boolean needTryGetAvatarFromServer = true;

	// 请求的头像宽度
	private int reqWidth = 1;

	// 请求的头像高度
	private int reqHeight = 1;

	public ShowUserAvatar(Activity parentActivity, String uidForWho, ImageView viewAvatar,
			boolean needTryGetAvatarFromServer, int reqWidth, int reqHeight)
	{
		this.parentActivity = parentActivity;
		this.uidForWho = uidForWho;
		this.viewAvatar = viewAvatar;
		this.needTryGetAvatarFromServer = needTryGetAvatarFromServer;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	/**
	 * 显示缓存头像
	 */
	public void showCachedAvatar()
	{
		Bitmap cachedAvatar = AvatarHelper.getUserCachedAvatarBitmap(parentActivity, uidForWho, reqWidth, reqHeight);
		// A cached avatar is shown at once, even if a download follows and replaces it.
		if (cachedAvatar != null)
		{
			// 将头像设置到界面上
			avatarUpdate(cachedAvatar);
		}

		// 本地还没缓存头像，或开启了每次都尝试从网络获取，则去网络获取
		if (cachedAvatar == null || needTryGetAvatarFromServer)
		{
			// A failed download never reaches the view, because the task calls back only with a
			// decoded bitmap, so the cached image stays.
			new TryGetAvatarAsync(parentActivity, uidForWho, reqWidth, reqHeight)
			{
				@Override
				protected void avatarDownloadOver(Bitmap fromNet)
				{
					ShowUserAvatar.this.avatarUpdateForDownload(fromNet);
				}
			}.execute();
		}
	}

	/**
	 * 刷新界面头像
	 */
	protected void avatarUpdate(Bitmap b)
	{
		if (viewAvatar != null && b != null)
		{
			viewAvatar.setImageBitmap(b);
		}
	}

	/**
	 * 用从服务端下载的头像刷新界面
	 */
	protected void avatarUpdateForDownload(Bitmap b)
	{
		// A hook for subclasses; by default a downloaded avatar is shown the same way as a cached
		// one.
		avatarUpdate(b);
	}

	public void setNeedTryGetAvatarFromServer(boolean needTryGetAvatarFromServer)
	{
		// Only affects later calls to showCachedAvatar.
		this.needTryGetAvatarFromServer = needTryGetAvatarFromServer;
	}
}
