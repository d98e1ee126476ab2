/*
 * Locates cached avatars and decodes them at reduced size. The files live in an avatar folder
 * under app-private storage, one uid.jpg per user; TryGetAvatarAsync fills that cache from the
 * download URL built here, and ProfileAvatarChangeWrapper renames its uploaded file into the same
 * place.
 */
package com.solnodor.chengxinchat.logic.more.avatar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.eva.android.IntentFactory;
import com.solnodor.chengxinchat.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用户头像：本地缓存目录（每个用户一个文件，名为uid.jpg）、服务端下载地址及查看大图。
 */
public class AvatarHelper
{
	public static String getUserAvatarSavedDir(Context context)
	{
		File dir = new File(context.getFilesDir(), "avatar");
		// Called on every lookup so the folder exists before any file is written; mkdirs does
		// nothing when it already exists.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getUserAvatarSavedDirHasSlash(Context context)
	{
		return getUserAvatarSavedDir(context) + "/";
	}

	/**
	 * @return 用户当前头像在服务端的下载地址（没有头像时服务端回应404）
	 */
	public static String getUserAvatarDownloadURL(Context context, String uid)
	{
		// The context isn't used; the URL depends only on the server root and the uid.
		return MyApplication.HTTP_ROOT + "/rest/avatar?uid=" + uid;
	}

	static File getUserCachedAvatarFile(Context context, String uid)
	{
		return new File(getUserAvatarSavedDir(context), uid + ".jpg");
	}

	/**
	 * @return 本地缓存的用户头像（按reqWidth、reqHeight缩小读取），没有缓存时为null
	 */
	public static Bitmap getUserCachedAvatarBitmap(Activity activity, String uid, int reqWidth, int reqHeight)
	{
		File f = getUserCachedAvatarFile(activity, uid);
		return f.exists() ? decodeSampled(f.getAbsolutePath(), reqWidth, reqHeight) : null;
	}

	static Bitmap decodeSampled(String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass only reads the image size and allocates no pixels.
		decodeFile(path, opts);
		// Example: a 1000x800 file with a 197x197 request goes from 1 to 2 (500 and 400 are both
		// at least 197), then to 4 (250, 200), then stops because 125 is below 197, so it decodes
		// at 250x200. The sample stays a power of two, and the decoded size never drops below the
		// request unless the source is already smaller.
		int sample = 1;
		while(opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return decodeFile(path, opts);
	}

	// 经FileInputStream解码（BitmapFactory.decodeFile在Robolectric的NATIVE图形模式下读不了文件）
	private static Bitmap decodeFile(String path, BitmapFactory.Options opts)
	{
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				return BitmapFactory.decodeStream(in, null, opts);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// A missing or unreadable file yields null instead of an exception.
			return null;
		}
	}

	/**
	 * 查看用户头像大图：本地有缓存时直接打开，否则从服务端下载后查看。
	 *
	 * @param avatarFileName 要查看的头像目录中的文件名，为null时是该用户的缓存头像
	 */
	public static void showAvatarImage(Activity activity, String uid, String avatarFileName)
	{
		// A null avatarFileName means the user's own cache file; when the file is missing, the
		// viewer gets the download URL and the avatar folder to save into.
		File f = avatarFileName == null ? getUserCachedAvatarFile(activity, uid)
				: new File(getUserAvatarSavedDir(activity), avatarFileName);
		if(f.exists())
			activity.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(activity, f.getAbsolutePath()));
		else
			activity.startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(activity
					, getUserAvatarDownloadURL(activity, uid), getUserAvatarSavedDir(activity)));
	}
}
