// Stand-in for the UI helper library the app uses: its full-screen image viewer and short-video
// player (started through IntentFactory). A tap closes it.
package com.eva.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;

import java.io.File;

/**
 * Shows a full-screen VideoView or ImageView per the video extra; a given path is shown directly,
 * otherwise the URL is downloaded off the UI thread first; a missing file gives an error toast.
 */
public class MediaViewerActivity extends Activity
{
	private static final String EXTRA_VIDEO = "video", EXTRA_PATH = "path", EXTRA_URL = "url", EXTRA_DIR = "dir";

	static Intent intent(Context context, boolean video, String path, String url, String saveDir)
	{
		return new Intent(context, MediaViewerActivity.class).putExtra(EXTRA_VIDEO, video)
				.putExtra(EXTRA_PATH, path).putExtra(EXTRA_URL, url).putExtra(EXTRA_DIR, saveDir);
	}

	private boolean video;
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		video = getIntent().getBooleanExtra(EXTRA_VIDEO, false);
		view = video ? new VideoView(this) : new ImageView(this);
		view.setBackgroundColor(Color.BLACK);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		setContentView(view);

		String path = getIntent().getStringExtra(EXTRA_PATH);
		final String url = getIntent().getStringExtra(EXTRA_URL);
		final String dir = getIntent().getStringExtra(EXTRA_DIR);
		if (path != null)
			show(new File(path));
		else
			new Thread()
			{
				@Override
				public void run()
				{
					File f = null;
					try
					{
						f = FileHelper.downloadFile(url, dir, null);
					}
					catch (Exception e)
					{
						f = null;
					}
					final File done = f;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							show(done);
						}
					});
				}
			}.start();
	}

	private void show(File file)
	{
		if (file == null || !file.exists())
		{
			WidgetUtils.showToast(this, video ? "视频加载失败" : "图片加载失败", WidgetUtils.ToastType.ERROR);
			return;
		}
		if (video)
		{
			((VideoView) view).setVideoPath(file.getAbsolutePath());
			((VideoView) view).start();
		}
		else
			((ImageView) view).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
	}
}
