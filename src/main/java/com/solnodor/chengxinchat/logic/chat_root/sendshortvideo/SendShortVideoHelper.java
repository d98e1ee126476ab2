/*
 * Assembles the file list for a short-video upload and passes it to BigFileUploadManager under the
 * video's MD5.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendshortvideo;

import android.content.Context;

import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;

import java.io.File;
import java.util.Observer;

/**
 * 短视频消息的上传：先传首帧预览图（如已生成），再传视频文件。
 */
public class SendShortVideoHelper
{
	/**
	 * 经BigFileUploadManager（以MD5码为key）上传短视频；完成后通知uploadOk，失败时cme被标为发送失败。
	 */
	public static void processShortVideoUpload(Context context, String fileName, String filePath, String fileMd5
			, ChatMsgEntity cme, Observer uploadOk)
	{
		String thumbName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
		File thumb = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + thumbName);
		File video = new File(filePath);

		// The thumbnail is included only if it exists locally, and then it is always placed first.
		// The names array stays parallel to files, so each file is stored under its own name.
		File[] files = thumb.exists() ? new File[]{thumb, video} : new File[]{video};
		String[] names = thumb.exists() ? new String[]{thumbName, fileName} : new String[]{fileName};
		MyApplication.getInstance(context).getBigFileUploadManager().upload(fileMd5, "shortvideo", files, names, cme, uploadOk);
	}
}
