// Stand-in for the UI helper library the app uses: input method, clipboard and video helpers.
package com.eva.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ToolKits
{
	public static void hideInputMethod(Activity activity, View view)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void copyTextToClipborad(Context context, String text)
	{
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/** The first frame of the video file, or null when it cannot be read. */
	public static Bitmap getFirstFrameForVideo(String videoPath)
	{
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try
		{
			r.setDataSource(videoPath);
			return r.getFrameAtTime();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				r.release();
			}
			catch (Exception e)
			{
			}
		}
	}
}
