/*
 * Names short-video files and their first-frame thumbnails, and maps them to the shared
 * "shortvideo" directory and download kind.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendshortvideo;

import android.content.Context;

import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileHelper;

/**
 * 短视频文件的命名、本地存放目录和下载地址。
 * <p>
 * 短视频文件名为"MD5码_时长秒数.mp4"（时长可由SendVoiceHelper.getDurationFromVoiceFileName取出），
 * 其首帧预览图名为"th_"+视频文件名+".jpg"；二者在服务端都以此名存放于类别shortvideo之下。
 */
public class ReceivedShortVideoHelper
{
	/** 短视频（自己录制的和收到的）及其首帧图的本地存放目录（以"/"结尾） */
	public static String getReceivedShortVideoSavedDirHasSlash()
	{
		// Passes a null context, so the application instance supplies the directory.
		return SendFileHelper.getChatFilesDir(null, "shortvideo") + "/";
	}

	public static String constructShortVideoFileName(long durationMillis, String fileMd5)
	{
		// Duration is truncated to whole seconds: 15700 ms with MD5 "abc" gives "abc_15.mp4",
		// whose thumbnail name becomes "th_abc_15.mp4.jpg".
		return fileMd5 + "_" + (durationMillis / 1000) + ".mp4";
	}

	public static String constructShortVideoThumbName_localSaved(String videoFileName)
	{
		return "th_" + videoFileName + ".jpg";
	}

	public static String getShortVideoDownloadURL(Context context, String videoFileName, String fileMd5)
	{
		// Neither context nor fileMd5 affects either download URL.
		return SendFileHelper.getDownloadURL("shortvideo", videoFileName);
	}

	public static String getShortVideoThumbDownloadURL(Context context, String thumbFileName, String fileMd5)
	{
		return SendFileHelper.getDownloadURL("shortvideo", thumbFileName);
	}
}
