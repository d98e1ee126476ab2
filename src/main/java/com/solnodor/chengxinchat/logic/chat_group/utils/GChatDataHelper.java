/*
 * Turns incoming group chat messages and group system notices into chat list entries, then raises
 * the sound, notification and alarm for them. Both receive paths store the entry through the
 * groups messages provider and then call fireAlarm. fireAlarm decides what to prompt from the
 * group's tone setting and from which group is open in the foreground. The addMsgItemToChat_TO_*
 * helpers only build an outgoing entity and store it, with no alarm.
 */
package com.solnodor.chengxinchat.logic.chat_group.utils;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.solnodor.chengxinchat.IMClientManager;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_friend.impl.MessagesProvider;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.utils.NotificationPromptHelper;
import com.solnodor.chengxinchat.logic.chat_root.utils.PromtHelper;
import com.solnodor.chengxinchat.utils.PreferencesToolkits;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊消息数据的处理（同好友的 ChatDataHelper、临时聊天的 TChatDataHelper）：
 * 收到的群消息加入该群的消息列表，并提示和更新提醒；世界频道的提醒为 BBS 提醒。
 * 关闭了群消息提示音的群不提示声音和通知。
 */
public class GChatDataHelper
{
	private static final String TAG = GChatDataHelper.class.getSimpleName();

	/**
	 * 收到一条群聊消息或群通知。
	 *
	 * @param time 消息时间，0表示现在
	 * @param fingerPrintOfProtocal 消息指纹；撤回通知（typeu 47）时为通知的原始JSON，含被撤回消息的 "fingerprint"
	 */
	public static void addChatMessageData(Context context, String gid, String gname, MsgBody4Group msgBody, long time
			, boolean playPromtAudio, boolean showNotification, String fingerPrintOfProtocal)
	{
		MessagesProvider gmp = MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider();

		// 撤回通知：先删除被撤回的那条消息
		if(fingerPrintOfProtocal != null && fingerPrintOfProtocal.contains("fingerprint"))
		{
			try
			{
				int index = gmp.getIndexByfingerPrintOfProtocal(new JSONObject(fingerPrintOfProtocal).getString("fingerprint"), gid);
				if(index != -1)
					gmp.getMessages(context, gid).remove(index, true);
			}
			catch (JSONException e)
			{
				Log.w(TAG, e);
			}
		}

		// The entity is built by the friend-chat helper from the body's content, nickname and
		// type. It is then given the protocol fingerprint (or the recall JSON) and the sender uid.
		ChatMsgEntity cme = ChatDataHelper.prepareRecievedMessage(msgBody.getM(), msgBody.getNickName(), context, time, msgBody.getTy());
		cme.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		cme.setUidForBBSCome(msgBody.getF());
		// Received messages of body type 2 start with voice status 1, which the entity defines as
		// not yet listened to.
		if(msgBody.getTy() == 2)
			cme.setVoiceStatus(1);
		gmp.putMessage(context, gid, cme);

		String showText = ChatDataHelper.parseMessageForShow(context, msgBody.getM(), msgBody.getTy());
		// For type 90, or when there is no nickname, the prompt text is shown bare. Otherwise it
		// becomes "nickname：text".
		if(msgBody.getTy() != 90 && msgBody.getNickName() != null)
			showText = msgBody.getNickName() + "：" + showText;
		fireAlarm(context, gid, gname, msgBody.getF(), msgBody.getNickName(), showText, playPromtAudio, showNotification);
	}

	/** 一条群的系统提示（如被邀请入群、群名被改） */
	public static void addSystemInfoData(Context context, String gid, String gname, String text, long time
			, boolean playPromtAudio, boolean showNotification)
	{
		MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()
				.putMessage(context, gid, ChatMsgEntity.createSystemMsgEntity_TEXT(text, time));
		fireAlarm(context, gid, gname, null, null, text, playPromtAudio, showNotification);
	}

	/** 提示声音和通知（该群不在前台时才加未读数和通知），更新提醒 */
	private static void fireAlarm(Context context, String gid, String gname, String senderUid, String senderNickName
			, String showText, boolean playPromtAudio, boolean showNotification)
	{
		IMClientManager im = MyApplication.getInstance(context).getIMClientManager();
		// The per-group tone setting gates both the sound and the notification. With it off, the
		// unread count and alarm text are still updated.
		boolean toneOpen = PreferencesToolkits.isGroupMsgToneOpen(context, gid);
		if(playPromtAudio && toneOpen)
			PromtHelper.messagePromt(context);

		int flagNumToAdd = 0;
		// Only a group that is not open in the foreground gets 1 added to its unread count and a
		// system notification; the open group adds 0.
		if(!gid.equals(im.getCurrentFrontGroupChattingGroupID()))
		{
			flagNumToAdd = 1;
			if(showNotification && toneOpen)
				NotificationPromptHelper.showGroupChatMsgNotivication(context, gid, gname, showText);
		}

		// The world channel's alarm goes into the BBS alarm data keyed by sender. System infos
		// pass a null sender and so add nothing there. Every other group gets a group chat alarm
		// instead.
		if(GroupEntity.isWorldChat(gid))
		{
			if(senderUid != null)
				im.getAlarmsProvider().getBBSAlarmData().addMessage(senderUid, senderNickName, showText, flagNumToAdd);
		}
		else
			im.getAlarmsProvider().addGroupChatMsgAlarm(context, gid, gname, showText, flagNumToAdd);
	}

	public static void addMsgItemToChat_TO_TEXT(Context context, String gid, String message, String fingerPrint)
	{
		addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_TEXT(message, fingerPrint));
	}

	public static void addMsgItemToChat_TO_IMAGE(Context context, String gid, String imageFileName, String fingerPrint)
	{
		addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_IMAGE(imageFileName, fingerPrint));
	}

	public static void addMsgItemToChat_TO_VOICE(Context context, String gid, String voiceFileName, String fingerPrint)
	{
		addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_VOICE(voiceFileName, fingerPrint));
	}

	public static ChatMsgEntity addMsgItemToChat_TO_FILE(Context context, String gid, String fileName, String fileMd5, long fileLength, String filePath, String fingerPrint)
	{
		return addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_FILE(fileName, fileMd5, fileLength, filePath, fingerPrint));
	}

	public static ChatMsgEntity addMsgItemToChat_TO_SHORTVIDEO(Context context, String gid, String fileName, String fileMd5, long fileLength, String filePath, String fingerPrint)
	{
		return addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_SHORTVIDEO(fileName, fileMd5, fileLength, filePath, fingerPrint));
	}

	/**
	 * Stores an outgoing entity in the group's message list without any alarm. It returns the same
	 * entity so file and short video callers can keep tracking it.
	 */
	public static ChatMsgEntity addMsgItemToChat(Context context, String gid, ChatMsgEntity entity)
	{
		MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, gid, entity);
		return entity;
	}
}
