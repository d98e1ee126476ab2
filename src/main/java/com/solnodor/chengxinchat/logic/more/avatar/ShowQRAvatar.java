/*
 * Shows a QR code that encodes msg, with the user's avatar drawn in as its logo. showCachedAvatar
 * first draws the code from a locally cached avatar, or from the app icon when none is cached. It
 * then may fetch the avatar in the background and redraw the code from the downloaded bitmap.
 * reqWidth and reqHeight size only the avatar lookup and fetch, not the 500x500 code.
 */
package com.solnodor.chengxinchat.logic.more.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AndroidUtils;

public class ShowQRAvatar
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

	private String msg;

	public ShowQRAvatar(Activity parentActivity, String uidForWho, ImageView viewAvatar,
			boolean needTryGetAvatarFromServer, int reqWidth, int reqHeight, String msg)
	{
		this.parentActivity = parentActivity;
		this.uidForWho = uidForWho;
		this.viewAvatar = viewAvatar;
		this.needTryGetAvatarFromServer = needTryGetAvatarFromServer;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		this.msg = msg;
	}

	/**
	 * 显示缓存头像
	 * 
	 */
	public void showCachedAvatar()
	{
		// 是否已从本地头像缓存中取到了头像的标识
		boolean localHasCached = false;

		// 尝试从本地渠道获取头像
		Bitmap cachedAvatar = AvatarHelper.getUserCachedAvatarBitmap(parentActivity, uidForWho, reqWidth, reqHeight);
		if (cachedAvatar != null)
		{
			// 将头像设置到界面上
			avatarUpdate(cachedAvatar);

			localHasCached = true;
		}
		else
		{
			// With no cached avatar the app icon serves as the logo, so a code is on screen at
			// once while any network fetch runs.
			Bitmap logo = BitmapFactory
					.decodeResource(parentActivity.getResources(), R.drawable.icon);
			viewAvatar.setImageBitmap(AndroidUtils.createQRCode(msg, 500, 500, logo));
		}

		// # 如果本地缓存里有头像则无需去走网络（除非开启了每次都尝试从网络获取）
		// # 本地还没缓存头像，则尝试去网络获取
		if (!localHasCached || needTryGetAvatarFromServer)
		{
			// Runs when nothing was cached or when the flag asks for a refresh anyway; a cache hit
			// with the flag false skips the network entirely.
			TryGetAvatarAsync task = new TryGetAvatarAsync(parentActivity, uidForWho, reqWidth, reqHeight)
			{
				@Override
				protected void avatarDownloadOver(Bitmap fromNet)
				{
					// 将头像设置到界面上
					ShowQRAvatar.this.avatarUpdateForDownload(fromNet);
				}

				@Override
				protected void afterAvatarDownloadOver()
				{
					// 回收本地的bitmap对象
					if (cachedAvatar != null && !cachedAvatar.isRecycled())
					{
						// The cached bitmap is captured from the enclosing method; the null check
						// covers the case where only the icon was shown.
						cachedAvatar.recycle();
					}
				}
			};
			// 执行
			task.execute();
		}
	}

	/**
	 * 刷新界面头像
	 * 
	 * @param b
	 */
	protected void avatarUpdate(Bitmap b)
	{
		// A null view or bitmap is ignored, so the code already on screen stays.
		if (viewAvatar != null && b != null)
		{
			viewAvatar.setImageBitmap(AndroidUtils.createQRCode(msg, 500, 500, b));
		}
	}

	/**
	 * 刷新界面头像
	 * 
	 * @param b
	 */
	protected void avatarUpdateForDownload(Bitmap b)
	{
		// Downloaded avatars take this separate hook, which a subclass can override to treat them
		// differently from cached ones.
		avatarUpdate(b);
	}

	public void setNeedTryGetAvatarFromServer(boolean needTryGetAvatarFromServer)
	{
		this.needTryGetAvatarFromServer = needTryGetAvatarFromServer;
	}
	
	public boolean isNeedTryGetAvatarFromServer()
	{
		return needTryGetAvatarFromServer;
	}
}
