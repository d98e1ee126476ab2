/*
 * Resolves the "sendpic" directory for outgoing and received images and builds image download URLs
 * under kind "image".
 */
package com.solnodor.chengxinchat.logic.chat_root.sendimg;

import android.content.Context;

import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileHelper;

/**
 * 图片消息的本地存放目录和下载地址。图片消息的原图和缩略图（"th_"+原图名）在服务端都存放于类别image之下。
 */
public class SendImageHelper
{
	/** 发出和收到的图片（及其缩略图）的本地存放目录 */
	public static String getSendPicSavedDir(Context context)
	{
		return SendFileHelper.getChatFilesDir(context, "sendpic");
	}

	public static String getSendPicSavedDirHasSlash(Context context)
	{
		// The trailing slash lets callers append a bare file name directly.
		return getSendPicSavedDir(context) + "/";
	}

	/**
	 * @param needDump 下载后是否把文件保存到本地由调用者决定，下载地址与之无关
	 */
	public static String getImageDownloadURL(Context context, String imageFileName, boolean needDump)
	{
		// Neither context nor needDump affects the URL.
		return SendFileHelper.getDownloadURL("image", imageFileName);
	}
}
