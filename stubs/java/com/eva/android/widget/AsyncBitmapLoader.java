// Stand-in for the UI helper library the app uses: loads bitmaps from a cache folder or over HTTP
// into that folder, keeps them in memory and calls back on the main thread.
package com.eva.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.eva.epc.common.file.FileHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncBitmapLoader
{
	public static abstract class ImageCallBack
	{
		public abstract void imageLoad(ImageView imageView, Bitmap bitmap);

		public void imageLoadFaild(ImageView imageView)
		{
		}
	}

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final String cacheDir;
	/** Keyed by URL (by file name when there is no URL). */
	private final LruCache<String, Bitmap> memoryCache;
	private final Set<String> loading = new HashSet<String>();

	public AsyncBitmapLoader(String cacheDirHasSlash)
	{
		this(cacheDirHasSlash, 64);
	}

	public AsyncBitmapLoader(String cacheDirHasSlash, int memoryCacheCount)
	{
		this.cacheDir = cacheDirHasSlash;
		this.memoryCache = new LruCache<String, Bitmap>(memoryCacheCount);
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String localFileName, ImageCallBack callBack)
	{
		return loadBitmap(imageView, url, localFileName, callBack, null, 0, 0, false);
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String localFileName, ImageCallBack callBack
			, int width, int height)
	{
		return loadBitmap(imageView, url, localFileName, callBack, null, width, height, false);
	}

	/**
	 * Returns the bitmap from memory, or null and loads it in the background: from
	 * cacheDir+localFileName when that file exists (unless ignoreLocalFile), else downloads url into
	 * cacheDir. Then callBack.imageLoad (or imageLoadFaild) runs on the main thread, and
	 * fileNameCallBack gets the name a download was saved under. width/height (0 = any) bound
	 * the decoded size.
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String url, final String localFileName
			, final ImageCallBack callBack, final Observer fileNameCallBack, final int width, final int height
			, final boolean ignoreLocalFile)
	{
		final String key = url != null ? url : localFileName;
		if (key == null)
			return null;
		Bitmap cached = memoryCache.get(key);
		if (cached != null)
			return cached;
		synchronized (loading)
		{
			if (!loading.add(key))
				return null;
		}
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap b = null;
				String downloadedName = null;
				try
				{
					boolean hasName = localFileName != null && localFileName.trim().length() > 0;
					File f = hasName ? new File(cacheDir + localFileName) : null;
					if (ignoreLocalFile || f == null || !f.exists())
					{
						f = url == null ? null : FileHelper.downloadFile(url, cacheDir, hasName ? localFileName : null);
						downloadedName = f == null ? null : f.getName();
					}
					if (f != null)
						b = decode(f.getAbsolutePath(), width, height);
				}
				catch (Exception e)
				{
					b = null;
				}
				final Bitmap result = b;
				final String savedName = downloadedName;
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (loading)
						{
							loading.remove(key);
						}
						if (result != null)
						{
							memoryCache.put(key, result);
							if (fileNameCallBack != null && savedName != null)
								fileNameCallBack.update(null, savedName);
							if (callBack != null)
								callBack.imageLoad(imageView, result);
						}
						else if (callBack != null)
							callBack.imageLoadFaild(imageView);
					}
				});
			}
		});
		return null;
	}

	/** Drops the bitmap of that URL from memory, so the next load reads it again. */
	public void clearCache(String url)
	{
		memoryCache.remove(url);
	}

	private static Bitmap decode(String path, int width, int height)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		int sample = 1;
		if (width > 0 && height > 0)
		{
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			while (o.outWidth / (sample * 2) >= width && o.outHeight / (sample * 2) >= height)
				sample *= 2;
		}
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o);
	}
}
