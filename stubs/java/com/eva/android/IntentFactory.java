// Stand-in for the UI helper library the app uses: intents of its image viewer and video player.
package com.eva.android;

import android.content.Context;
import android.content.Intent;

public class IntentFactory
{
	public static Intent createImageViewActivityIntent_fromFile(Context context, String filePath)
	{
		return MediaViewerActivity.intent(context, false, filePath, null, null);
	}

	/** The image is downloaded into saveDir, then shown. */
	public static Intent createImageViewActivityIntent_fromUrl(Context context, String url, String saveDir)
	{
		return MediaViewerActivity.intent(context, false, null, url, saveDir);
	}

	public static Intent createShortVideoPlayerActivityIntent_fromFile(Context context, String filePath)
	{
		return MediaViewerActivity.intent(context, true, filePath, null, null);
	}

	/** The video is downloaded into saveDir, then played. */
	public static Intent createShortVideoPlayerActivityIntent_fromUrl(Context context, String url, String saveDir)
	{
		return MediaViewerActivity.intent(context, true, null, url, saveDir);
	}
}
