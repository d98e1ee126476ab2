/*
 * Re-sends a failed temporary-chat message to the user named by the alarm uid and nickname,
 * choosing the send path from the entity's message type. Text goes through TMessageHelper, which
 * refuses to send if the receiver has since become a friend. Image and voice go to the shared send
 * processors with their file name, and file and short-video messages use the path and MD5 from the
 * entity's FileMeta. A null entity or an unsupported type only shows a prompt dialog.
 */
package com.solnodor.chengxinchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;

import com.eva.android.widget.WidgetUtils;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceProcessor;

/**
 * 聊天消息重发小助手.
 *
 */
public class TReSendHelper
{
	public static void reSend(Activity context, ChatMsgEntity cme, String alarmObjectUID, String alarmObjectNickName)
	{
		if (cme != null)
		{
			// These are the same ChatMsgEntity type codes as in GReSendHelper: 0 text, 4 image, 6
			// voice, 12 file, 15 short video.
			switch (cme.getMsgType())
			{
				// 文本
				case 0:
					reSendTextMessage(context, alarmObjectUID, alarmObjectNickName, cme.getText());
					break;
				// 图片
				case 4:
					reSendImageMessage(context, alarmObjectUID, cme.getText());
					break;
				// 语音
				case 6:
					reSendVoiceMessage(context, alarmObjectUID, cme.getText());
					break;
				// 文件
				case 12:
					// A type-12 entity must hold a FileMeta as its text object, or the cast or
					// getFilePath throws.
					FileMeta fMeta = (FileMeta) cme.getTextObject();
					reSendFileMessage(context, alarmObjectUID, alarmObjectNickName, fMeta.getFilePath(),
							fMeta.getFileMd5());
					break;
				// 短视频
				case 15:
					FileMeta fileMeta = (FileMeta) cme.getTextObject();
					reSendShortVideoMessage(context, alarmObjectUID, alarmObjectNickName, fileMeta.getFilePath(),
							fileMeta.getFileMd5());
					break;
				default:
					WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt)
							, "暂时不支持重发类型为" + cme.getMsgType()+ "的消息！");
					break;
			}
		}
		else
		{
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt)
					, "数据不完整，无法进行消息重发！");
		}
	}

	private static void reSendTextMessage(Activity context, String alarmObjectUID, String alarmObjectNickName, String message)
	{
		// With a null observer there is no extra success callback, and TMessageHelper gives the
		// resent text a fresh fingerprint.
		TMessageHelper.sendPlainTextMessageAsync(context, alarmObjectUID, alarmObjectNickName, message, null);
	}

	private static void reSendImageMessage(Context context, String to, String imageFileName)
	{
		// Every resend here passes "1" (temp chat), while the group path passes "2".
		PreviewAndSendActivity.doSendLogic(context, to
				, "1"
				, imageFileName);
	}

	private static void reSendVoiceMessage(Context context, String to, String voiceFileName)
	{
		SendVoiceProcessor.doSendLogic(context, to
				, "1"
				, voiceFileName);
	}

	private static void reSendFileMessage(Context context, String toUid, String toName, String filePath, String fileMD5)
	{
		// Unlike the group path, the receiver's nickname is passed through for files and short
		// videos.
		SendFileProcessor.doSendLogic(context, toUid, toName
				, "1"
				, filePath, fileMD5);
	}

	private static void reSendShortVideoMessage(Context context, String toUid, String toName, String filePath, String fileMD5)
	{
		SendShortVideoProcessor.doSendLogic(context, toUid, toName
				, "1"
				, filePath, fileMD5);
	}

}
