// Stand-in for the UI helper library the app uses: downloads a new APK and starts its install.
package com.eva.android;

import android.app.Activity;
import android.content.Intent;

import com.eva.android.widget.AProgressDialog;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;

import java.io.File;

/**
 * Downloads the APK off the UI thread behind an uncancellable dialog; an exception or, for
 * positive fileSize, a size mismatch gives an error toast, otherwise the installer is started.
 */
public class AutoUpdateDaemon
{
	private final Activity activity;
	private final int latestVerCode;
	private final long fileSize;
	private final String url;

	public AutoUpdateDaemon(Activity activity, int latestVerCode, long fileSize, String url)
	{
		this.activity = activity;
		this.latestVerCode = latestVerCode;
		this.fileSize = fileSize;
		this.url = url;
	}

	/** Downloads in the background behind a progress dialog; a file of the wrong size is refused. */
	public void doUpdate() throws Exception
	{
		if (url == null || url.trim().length() == 0)
			throw new IllegalArgumentException("No APK URL to update from");
		final AProgressDialog progress = new AProgressDialog(activity, "正在下载新版本...");
		progress.setCancelable(false);
		progress.show();
		new Thread()
		{
			@Override
			public void run()
			{
				File apk;
				try
				{
					apk = FileHelper.downloadFile(url, activity.getCacheDir() + "/update", "update_" + latestVerCode + ".apk");
					if (fileSize > 0 && apk.length() != fileSize)
						apk = null;
				}
				catch (Exception e)
				{
					apk = null;
				}
				final File done = apk;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progress.dismiss();
						if (done == null)
						{
							WidgetUtils.showToast(activity, "新版本下载失败！", WidgetUtils.ToastType.ERROR);
							return;
						}
						Intent i = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(OpenFileUtil.getUri(activity, done), "application/vnd.android.package-archive")
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						activity.startActivity(i);
					}
				});
			}
		}.start();
	}
}
