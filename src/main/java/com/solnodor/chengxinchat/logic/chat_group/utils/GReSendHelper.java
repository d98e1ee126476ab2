/*
 * Re-sends a failed group chat message to the group `gid`, choosing the send path from the
 * entity's message type. Text goes back through GMessageHelper. Image and voice go to the shared
 * send processors with their file name. File and short-video messages take the path and MD5 from
 * the FileMeta held in the entity's text object. A null entity or an unsupported type only shows a
 * prompt dialog and sends nothing.
 */
package com.solnodor.chengxinchat.logic.chat_group.utils;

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
public class GReSendHelper
{
	public static void reSend(Activity context, ChatMsgEntity cme, String gid)
	{
		if (cme != null)
		{
			// These are ChatMsgEntity type codes, not wire types: an image is 4 here, while
			// TMessageHelper sends an image with type 1.
			switch (cme.getMsgType())
			{
				// 文本
				case 0:
					reSendTextMessage(context, gid, cme.getText());
					break;
				// 图片
				case 4:
					reSendImageMessage(context, gid, cme.getText());
					break;
				// 语音
				case 6:
					reSendVoiceMessage(context, gid, cme.getText());
					break;
				// 文件
				case 12:
					// The text object of a type-12 entity must be a FileMeta; any other object
					// throws ClassCastException, and null fails at getFilePath.
					FileMeta fMeta = (FileMeta) cme.getTextObject();
					reSendFileMessage(context, gid, fMeta.getFilePath(),
							fMeta.getFileMd5());
					break;
				// 短视频
				case 15:
					// Same rule as the file case: a type-15 entity must carry a FileMeta, or the
					// cast or the getter throws.
					FileMeta fileMeta = (FileMeta) cme.getTextObject();
					reSendShortVideoMessage(context, gid, fileMeta.getFilePath(),
							fileMeta.getFileMd5());
					break;
				default:
					// The dialog names the numeric type that fell through, so an unknown code
					// shows up in the message text.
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

	private static void reSendTextMessage(Activity context, String toGid, String message)
	{
		// A null observer means no extra callback runs after a successful send.
		GMessageHelper.sendPlainTextMessageAsync(context, toGid, message, null);
	}

	private static void reSendImageMessage(Context context, String toGid, String imageFileName)
	{
		// The group path passes "2" to every send processor. TReSendHelper passes "1" for the same
		// processors.
		PreviewAndSendActivity.doSendLogic(context, toGid
				, "2"
				, imageFileName);
	}

	private static void reSendVoiceMessage(Context context, String toGid, String voiceFileName)
	{
		SendVoiceProcessor.doSendLogic(context, toGid
				, "2"
				, voiceFileName);
	}

	private static void reSendFileMessage(Context context, String toGid, String filePath, String fileMD5)
	{
		// A group send has no receiver nickname, so null goes where TReSendHelper passes the
		// receiver's name.
		SendFileProcessor.doSendLogic(context, toGid
				, null
				, "2"
				, filePath, fileMD5);
	}

	private static void reSendShortVideoMessage(Context context, String toGid, String filePath, String fileMD5)
	{
		SendShortVideoProcessor.doSendLogic(context, toGid
				, null
				, "2"
				, filePath, fileMD5);
	}

}
