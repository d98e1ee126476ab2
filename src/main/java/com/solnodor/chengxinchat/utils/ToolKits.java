/*
 * Groups small app helpers: cropping a bitmap to a centred circle, checking e-mail text, warning
 * on the main thread that local user data is gone, reading the clock, and hashing a file with MD5.
 * The only state the methods share is the compiled e-mail pattern and the log tag.
 */
package com.solnodor.chengxinchat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * 本应用自已的工具方法（与com.eva.android.ToolKits不是同一个类）。
 */
public class ToolKits
{
	private final static String TAG = ToolKits.class.getSimpleName();

	private final static Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 把图片裁成圆形（以短边为直径），null时返回null。
	 */
	public static Bitmap toRound(Context context, Bitmap src)
	{
		if(src == null)
			return null;
		// The diameter is the short side, so a 200x120 picture gives d = 120.
		int d = Math.min(src.getWidth(), src.getHeight());
		Bitmap round = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		// The shader is shifted so the square's centre lands on the picture's centre. For 200x120
		// the shift is (-40, 0), which trims 40 px from each end of the width.
		m.setTranslate(-(src.getWidth() - d) / 2f, -(src.getHeight() - d) / 2f);
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		new Canvas(round).drawCircle(d / 2f, d / 2f, d / 2f, paint);
		return round;
	}

	public static boolean isEmail(String str)
	{
		return str != null && EMAIL.matcher(str).matches();
	}

	/**
	 * 本地用户信息丢失时的严重错误提示（可在任意线程调用）。
	 */
	public static void fatalErrorAlert(final Context context)
	{
		Log.e(TAG, "本地用户信息不存在，请重新登录！");
		// Posting to the main looper lets worker threads call this, because a toast needs a looper
		// thread to show on.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, "本地用户信息不存在，请重新登录！", Toast.LENGTH_LONG).show();
			}
		});
	}

	public static long getTimeStamp()
	{
		return System.currentTimeMillis();
	}

	/**
	 * @return 文件内容的MD5（32位小写十六进制）
	 */
	public static String getFileMD5(String filePath) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(filePath);
		try
		{
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) != -1)
				md.update(buf, 0, n);
		}
		finally
		{
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for(byte b : md.digest())
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
