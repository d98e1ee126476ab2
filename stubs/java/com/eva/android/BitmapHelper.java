// Stand-in for the UI helper library the app uses: bitmap scaling and saving.
package com.eva.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapHelper
{
	public static Bitmap decreaseBitmapSize(Bitmap src, float scale, boolean recycleSrc)
	{
		Bitmap b = Bitmap.createScaledBitmap(src, Math.max(1, (int) (src.getWidth() * scale))
				, Math.max(1, (int) (src.getHeight() * scale)), true);
		if (recycleSrc && b != src)
			src.recycle();
		return b;
	}

	/** Saves as JPEG of the given quality (0-100); false when it could not be written. */
	public static boolean saveBitmapToFile(Bitmap bitmap, int quality, File file)
	{
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
