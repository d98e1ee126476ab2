/*
 * Names voice files with their duration and builds their local directory and download URL under
 * kind "voice".
 */
package com.solnodor.chengxinchat.logic.chat_root.sendvoice;

import android.content.Context;

import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileHelper;

/**
 * 语音消息的文件命名、本地存放目录和下载地址。
 * <p>
 * 语音文件名为"发送者uid_时间戳_时长秒数.amr"：时长总是文件名（去掉扩展名后）最后一个"_"之后的数字，
 * 短视频文件名也照此放入时长。
 */
public class SendVoiceHelper
{
	/** 发出和收到的语音文件的本地存放目录（以"/"结尾） */
	public static String getVoiceMessageSavedDirHasSlash(Context context)
	{
		return SendFileHelper.getChatFilesDir(context, "voice") + "/";
	}

	public static String constructVoiceFileName(int durationSeconds)
	{
		// For example, phone number p, time t and 5 seconds give "p_t_5.amr".
		return MyApplication.phoneNum + "_" + System.currentTimeMillis() + "_" + durationSeconds + ".amr";
	}

	/**
	 * @return 文件名中的时长（秒），文件名不合此格式时返回0
	 */
	public static int getDurationFromVoiceFileName(String fileName)
	{
		try
		{
			// "abc_15.mp4" becomes "abc_15" and then 15. A name with no dot, a null name or a
			// non-numeric tail throws and yields 0.
			String name = fileName.substring(0, fileName.lastIndexOf('.'));
			return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public static String getVoiceDownloadURL(String fileName)
	{
		return SendFileHelper.getDownloadURL("voice", fileName);
	}
}
