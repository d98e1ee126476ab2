// Stand-in for the UI helper library the app uses: file Uris for intents.
package com.eva.android;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class OpenFileUtil
{
	public static Uri getUri(Context context, File file)
	{
		return Uri.fromFile(file);
	}
}
