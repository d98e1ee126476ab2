/*
 * Resends a failed one-to-one chat message by dispatching on its message type to the matching send
 * routine for text, image, voice, file or short video. A null entity or an unknown type only shows
 * a prompt dialog and sends nothing.
 */
package com.solnodor.chengxinchat.logic.chat_root.utils;

import android.app.Activity;

import com.eva.android.widget.WidgetUtils;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceProcessor;

/**
 * 好友聊天消息重发小助手：按消息类型（0文本、4图片、6语音、12文件、15短视频）把消息重新发给好友，
 * 与TReSendHelper（临时聊天）和GReSendHelper（群聊）相对应。
 */
public class ReSendHelper
{
	public static void reSend(Activity context, ChatMsgEntity cme, String friendUid)
	{
		if(cme == null)
		{
			WidgetUtils.showWithDialog(context, context.getString(R.string.general_prompt), "数据不完整，无法进行消息重发！");
			return;
		}
		switch(cme.getMsgType())
		{
			case 0:
				// Plain text is sent again straight from the entity's text.
				MessageHelper.sendPlainTextMessageAsync(context, friendUid, cme.getText(), null);
				break;
			case 4:
				// Image (4) and voice (6) hand the entity's stored text to their processors
				// unchanged.
				PreviewAndSendActivity.doSendLogic(context, friendUid, "0", cme.getText());
				break;
			case 6:
				SendVoiceProcessor.doSendLogic(context, friendUid, "0", cme.getText());
				break;
			case 12:
			{
				// For file (12) and short video (15) the entity's text object must be a FileMeta,
				// whose path and MD5 are resent; any other object type throws ClassCastException
				// here.
				FileMeta fm = (FileMeta) cme.getTextObject();
				SendFileProcessor.doSendLogic(context, friendUid, null, "0", fm.getFilePath(), fm.getFileMd5());
				break;
			}
			case 15:
			{
				FileMeta fm = (FileMeta) cme.getTextObject();
				SendShortVideoProcessor.doSendLogic(context, friendUid, null, "0", fm.getFilePath(), fm.getFileMd5());
				break;
			}
			default:
				WidgetUtils.showWithDialog(context, context.getString(R.string.general_prompt)
						, "暂时不支持重发类型为" + cme.getMsgType() + "的消息！");
				break;
		}
	}
}
