// Stand-in for the UI helper library the app uses: toasts and message dialogs.
package com.eva.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class WidgetUtils
{
	public enum ToastType
	{
		OK, WARN, ERROR, INFO
	}

	public static void showToast(Context context, String msg)
	{
		showToast(context, msg, ToastType.INFO);
	}

	public static void showToast(Context context, String msg, ToastType type)
	{
		show(context, msg, type, Toast.LENGTH_SHORT);
	}

	public static void showToastLong(Context context, String msg, ToastType type)
	{
		show(context, msg, type, Toast.LENGTH_LONG);
	}

	private static void show(Context context, String msg, ToastType type, int duration)
	{
		// The type goes to the log level; the toast shows the text as given.
		int level = type == ToastType.ERROR ? Log.ERROR : type == ToastType.WARN ? Log.WARN : Log.INFO;
		Log.println(level, "WidgetUtils", msg == null ? "" : msg);
		Toast.makeText(context, msg, duration).show();
	}

	/** A message dialog with one button that closes it. */
	public static void showWithDialog(Context context, String title, String msg)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton("知道了", null).show();
	}
}
