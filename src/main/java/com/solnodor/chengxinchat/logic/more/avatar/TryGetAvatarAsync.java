/*
 * Downloads a user's avatar on a background thread, stores it as that user's cache file and
 * returns it decoded at the requested size. The result is applied on the UI thread:
 * avatarDownloadOver only for a bitmap, afterAvatarDownloadOver every time.
 */
package com.solnodor.chengxinchat.logic.more.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从服务端下载用户头像并存入本地缓存；下载到头像时调用avatarDownloadOver，
 * 结束后（无论成功与否）调用afterAvatarDownloadOver。
 */
public abstract class TryGetAvatarAsync extends AsyncTask<Object, Integer, Bitmap>
{
	private final static String TAG = TryGetAvatarAsync.class.getSimpleName();

	private Activity parentActivity = null;

	private String uidForWho = null;

	private int reqWidth = 1;

	private int reqHeight = 1;

	public TryGetAvatarAsync(Activity parentActivity, String uidForWho, int reqWidth, int reqHeight)
	{
		this.parentActivity = parentActivity;
		this.uidForWho = uidForWho;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(AvatarHelper.getUserAvatarDownloadURL(parentActivity, uidForWho)).openConnection();
			// Any status other than 200, such as the 404 for a user without an avatar, gives null
			// and leaves the cache untouched.
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			File saved = AvatarHelper.getUserCachedAvatarFile(parentActivity, uidForWho);
			// The body goes to a .tmp file beside the cache file, so a broken download never
			// overwrites a good avatar.
			File tmp = new File(saved.getPath() + ".tmp");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			}
			finally
			{
				out.close();
				in.close();
			}
			// The returned bitmap is sampled to the requested size, while the file kept holds the
			// full downloaded image.
			Bitmap b = AvatarHelper.decodeSampled(tmp.getAbsolutePath(), reqWidth, reqHeight);
			// 只有是能解码的图片才替换本地缓存
			if(b != null)
				tmp.renameTo(saved);
			else
				tmp.delete();
			return b;
		}
		catch (Exception e)
		{
			// Network and file errors are logged and treated as no avatar.
			Log.w(TAG, "头像下载失败：" + uidForWho, e);
			return null;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		if(result != null)
			avatarDownloadOver(result);
		afterAvatarDownloadOver();
	}

	protected abstract void avatarDownloadOver(Bitmap fromNet);

	/**
	 * 下载结束后调用，子类可在此释放资源。
	 */
	protected void afterAvatarDownloadOver()
	{
	}
}
