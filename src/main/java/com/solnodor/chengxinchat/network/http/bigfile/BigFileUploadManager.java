/*
 * Uploads chat attachments over HttpURLConnection. upload records the key at 0 percent, then an
 * AsyncTask sends the files one after another as hand-built multipart requests and reports one
 * percentage across all of them. onProgressUpdate and onPostExecute update uploadingPercents on
 * the UI thread. Each change pings fileStatusChangedObserver, so views can re-read isUploading and
 * getUploadPercent.
 */
package com.solnodor.chengxinchat.network.http.bigfile;

import android.os.AsyncTask;
import android.util.Log;

import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 聊天消息文件的上传管理器：图片（连同缩略图）、语音、大文件和短视频（连同首帧图）都经它上传到服务端。
 * <p>
 * 每个上传任务有一个key（图片和语音用消息指纹，大文件和短视频用文件MD5码），上传进行中可用
 * isUploading/getUploadPercent查询；进度或状态每有变化就通知fileStatusChangedObserver（聊天界面据此刷新列表）。
 * <p>
 * 上传接口：POST HTTP_ROOT/rest/upload，multipart/form-data：kind（image、voice、file或shortvideo）、uid（上传者）
 * 和文件部分"file"（其filename即文件在服务端的名字），成功时返回{"code":"200",...}。
 */
public class BigFileUploadManager
{
	private static final String TAG = BigFileUploadManager.class.getSimpleName();

	/** 正在上传的任务：key ==> 已完成的百分比 */
	private final Map<String, Integer> uploadingPercents = new HashMap<String, Integer>();

	/** 文件上传进度或状态改变时的观察者 */
	private Observer fileStatusChangedObserver = null;

	public void setFileStatusChangedObserver(Observer fileStatusChangedObserver)
	{
		this.fileStatusChangedObserver = fileStatusChangedObserver;
	}

	public boolean isUploading(String key)
	{
		return uploadingPercents.containsKey(key);
	}

	/**
	 * @return 正在上传时返回已完成的百分比（0~100），没有此上传任务时返回-1
	 */
	public int getUploadPercent(String key)
	{
		Integer percent = uploadingPercents.get(key);
		return percent == null ? -1 : percent;
	}

	/**
	 * 异步地按顺序上传一组文件（同一消息的文件，如缩略图和原图），全部成功后通知uploadOk（参数为key），
	 * 任一失败则把消息cme的发送状态置为失败（2），以便用户重发。
	 *
	 * @param kind 文件类别：image、voice、file或shortvideo
	 * @param files 要上传的本地文件
	 * @param namesOnServer 各文件在服务端的名字（与files一一对应）
	 */
	public void upload(final String key, final String kind, final File[] files, final String[] namesOnServer
			, final ChatMsgEntity cme, final Observer uploadOk)
	{
		// The key is registered before the task starts, so isUploading is already true when the
		// observer first fires. A second upload with the same key overwrites the entry.
		uploadingPercents.put(key, 0);
		fireFileStatusChanged();

		new AsyncTask<Object, Integer, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				// Total bytes across all files drive one combined percentage. With files of 300
				// and 700 bytes the total is 1000, and 350 bytes into the second file the percent
				// is (300+350)*100/1000 = 65.
				long total = 0;
				for(File f : files)
					total += f.length();

				long done = 0;
				for(int i = 0; i < files.length; i++)
				{
					// files and namesOnServer are read by the same index, so namesOnServer needs
					// at least as many entries. The first failure stops the loop, and later files
					// are not sent.
					if(!uploadFile(namesOnServer[i], files[i], done, total))
						return false;
					done += files[i].length();
				}
				return true;
			}

			private boolean uploadFile(String name, File file, long doneBefore, long total)
			{
				HttpURLConnection conn = null;
				try
				{
					String boundary = "----ChengxinFileBoundary" + System.currentTimeMillis();
					// The kind and uid text parts come first, and the file part is left open so
					// its bytes follow directly; tail closes the body.
					byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n" + kind
							+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n" + MyApplication.phoneNum
							+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
					byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

					conn = (HttpURLConnection) new URL(MyApplication.HTTP_ROOT + "/rest/upload").openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					// Fixed-length streaming needs the exact body size: head plus file plus tail.
					// It lets the file stream out without being buffered in memory.
					conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);

					try(InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream())
					{
						out.write(head);
						byte[] buf = new byte[8192];
						long written = doneBefore;
						int n, lastPercent = -1;
						while((n = in.read(buf)) != -1)
						{
							out.write(buf, 0, n);
							written += n;
							int percent = total > 0 ? (int) (written * 100 / total) : 100;
							// A percent is published only when it changes, so a large file does
							// not queue one UI update per 8 KB block.
							if(percent != lastPercent)
							{
								lastPercent = percent;
								publishProgress(percent);
							}
						}
						out.write(tail);
					}

					if(conn.getResponseCode() != 200)
						return false;
					StringBuilder reply = new StringBuilder();
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")))
					{
						String line;
						while((line = reader.readLine()) != null)
							reply.append(line);
					}
					return "200".equals(new JSONObject(reply.toString()).optString("code"));
				}
				catch(Exception e)
				{
					Log.w(TAG, "【文件上传】" + file + "上传失败：" + e.getMessage(), e);
					return false;
				}
				finally
				{
					if(conn != null)
						conn.disconnect();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				uploadingPercents.put(key, values[0]);
				fireFileStatusChanged();
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				// The key is removed before any observer runs, so both observers already see
				// isUploading false. uploadOk must be non-null when the upload succeeds.
				uploadingPercents.remove(key);
				if(success)
					uploadOk.update(null, key);
				else if(cme != null)
					cme.setSendStatus(ChatMsgEntity.SEND_STATUS_FAILD);
				fireFileStatusChanged();
			}
		}.execute();
	}

	private void fireFileStatusChanged()
	{
		if(fileStatusChangedObserver != null)
			fileStatusChangedObserver.update(null, null);
	}
}
