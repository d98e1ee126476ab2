/*
 * Shared transfer helpers for chat files: they start the file chooser, map extensions to icons,
 * resolve per-kind directories under the external files area and build download URLs. download
 * opens the HTTP connection and hands the body to saveToFile. saveToFile streams into a ".tmp"
 * sibling, reports integer percentages to an optional Observer, and renames the temp file onto the
 * destination only after the stream ends.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import standin.FileChooserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observer;

/**
 * 大文件发送与接收的小工具：文件选择、文件图标、本地存放目录、下载地址和下载。
 * <p>
 * 下载接口：GET HTTP_ROOT/rest/download?kind={kind}&name={name}，kind为image、voice、file或shortvideo。
 */
public class SendFileHelper
{
	private static final String TAG = SendFileHelper.class.getSimpleName();

	/** 打开文件选择界面，选中的文件以extra "paths"（ArrayList&lt;String&gt;）在requestCode 999中返回 */
	public static void openFileChooser(Activity activity)
	{
		activity.startActivityForResult(new Intent(activity, FileChooserActivity.class), 999);
	}

	/** 按文件扩展名得到文件消息中显示的图标 */
	public static int getFileIconDrawableId(String fileName)
	{
		// Takes the text after the last dot, lower-cased. With no dot, lastIndexOf gives -1, so
		// the whole name is used: "README" becomes "readme" and gets the other icon, while
		// "Report.PDF" yields "pdf".
		String ext = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		if(ext.matches("txt|doc|docx|xls|xlsx|ppt|pptx|pdf"))
			return R.drawable.chatting_file_icon_doc;
		if(ext.matches("zip|rar|7z|gz|tar"))
			return R.drawable.chatting_file_icon_zip;
		if(ext.matches("jpg|jpeg|png|gif|bmp|mp3|amr|wav|mp4|3gp|avi"))
			return R.drawable.chatting_file_icon_media;
		return R.drawable.chatting_file_icon_other;
	}

	/**
	 * 聊天文件的本地存放目录，位于应用的外部文件目录下。
	 *
	 * @param context 为null时使用应用本身
	 * @param sub 子目录名
	 */
	public static String getChatFilesDir(Context context, String sub)
	{
		return (context != null ? context : MyApplication.getInstance()).getExternalFilesDir(sub).getAbsolutePath();
	}

	public static String getDownloadURL(String kind, String fileName)
	{
		return MyApplication.HTTP_ROOT + "/rest/download?kind=" + kind + "&name=" + fileName;
	}

	/**
	 * 下载文件到dest（阻塞，须在后台线程调用）。
	 *
	 * @param progressObs 进度（0~100的Integer）有变化时被通知，可为null
	 * @return true表示下载完成
	 */
	public static boolean download(String url, File dest, Observer progressObs)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 returns false before the body is read; the finally block
			// still disconnects.
			if(conn.getResponseCode() != 200)
				return false;
			// getContentLength is -1 when the server sends no length; saveToFile then reports only
			// 0 percent.
			return saveToFile(conn.getInputStream(), dest, conn.getContentLength(), progressObs);
		}
		catch(IOException e)
		{
			Log.w(TAG, "【文件下载】" + url + "下载失败：" + e.getMessage(), e);
			return false;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 把输入流的内容存为文件（先写临时文件，完整后再改名为dest），输入流随后被关闭。
	 *
	 * @param total 内容总字节数，未知时传-1
	 */
	public static boolean saveToFile(InputStream input, File dest, long total, Observer progressObs)
	{
		// Writing under a temporary name keeps a half-written file from appearing at dest, where
		// BigFileViewerActivity checks the length.
		dest.getParentFile().mkdirs();
		File temp = new File(dest.getAbsolutePath() + ".tmp");
		try(InputStream in = input; OutputStream out = new FileOutputStream(temp))
		{
			byte[] buf = new byte[8192];
			long done = 0;
			int n, lastPercent = -1;
			while((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
				done += n;
				// Integer division of bytes done by the total. For a total of 20000, the first
				// 8192-byte read gives 40, the second 81, and the end 100; observers hear only
				// changes.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				if(progressObs != null && percent != lastPercent)
				{
					lastPercent = percent;
					progressObs.update(null, percent);
				}
			}
		}
		catch(IOException e)
		{
			Log.w(TAG, "【文件保存】" + dest + "保存失败：" + e.getMessage(), e);
			// A failed read, write or close removes the partial temp file, so the next attempt
			// starts clean.
			temp.delete();
			return false;
		}
		// The result is renameTo's result, so a failed rename also reports false.
		return temp.renameTo(dest);
	}
}
