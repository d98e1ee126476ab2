/*
 * Adds an outgoing voice entry to the chat history for the chat type given by usedFor.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendvoice;

import android.content.Context;

import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TChatDataHelper;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 发送语音消息。
 */
public class SendVoiceProcessor
{
	/**
	 * 把已录好的语音文件（位于SendVoiceHelper的语音目录中）作为"我"的语音消息加入聊天记录。
	 * 聊天列表显示这一行时上传该文件（AbstractChattingListAdapterExt），上传完成后语音消息才发出。
	 *
	 * @param usedFor 0-正常聊天消息；1-临时聊天消息；2-群聊天消息
	 */
	public static void doSendLogic(Context context, String toId, String usedFor, String voiceFileName)
	{
		// Each call makes a fresh fingerprint for the chat entry; a usedFor other than "0", "1" or
		// "2" adds nothing.
		String fingerPring = Protocal.genFingerPrint();
		if("0".equals(usedFor))
			ChatDataHelper.addMsgItemToChat_TO_VOICE(context, toId, voiceFileName, fingerPring);
		else if("1".equals(usedFor))
			TChatDataHelper.addMsgItemToChat_TO_VOICE(context, toId, voiceFileName, fingerPring);
		else if("2".equals(usedFor))
			GChatDataHelper.addMsgItemToChat_TO_VOICE(context, toId, voiceFileName, fingerPring);
	}
}
