/*
 * Stores temporary-chat (non-friend) messages in the shared messages provider, both incoming and
 * locally sent ones. An incoming message becomes an entity, and a recall payload in `fp` is
 * handled before the entity is tagged with `fp` and stored under the sender's uid. After that the
 * method can play a sound and show a notification, and it adds an alarm entry with an unread
 * increment of 0 or 1. The outgoing helpers build an entity through a ChatMsgEntity factory for
 * each type and store it under the friend's uid.
 */
package com.solnodor.chengxinchat.logic.chat_guest.utils;

import android.content.Context;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.utils.NotificationPromptHelper;
import com.solnodor.chengxinchat.logic.chat_root.utils.PromtHelper;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TChatDataHelper 
{
	private static final String TAG = TChatDataHelper.class.getSimpleName();
	
	/**
	 * 处理来自临时聊天好友的聊天消息.
	 */
	public static void addChatMessageData(Context context, MsgBody4Guest tcmd, long time
			, boolean fireNotification, boolean promptMusic
			, String fp, Observer addMessagesObserver)
	{
		// A time of 0 or below is replaced by the current timestamp for the entity; the alarm at
		// the end still receives the original `time`.
		ChatMsgEntity cme = ChatDataHelper.prepareRecievedMessage(tcmd.getM(), tcmd.getNickName(), context
				, (time <= 0)?ToolKits.getTimeStamp():time, tcmd.getTy());

		if(cme != null) {
			//如果是得到的消息是撤回消息则删除掉原消息
			if(fp.contains("fingerprint")){
				try {
					JSONObject object = new JSONObject(fp);
					//当前好友列表中是否包含该好友 是则按好友消息处理 否则删除原消息
					boolean senderIsFriend = false;
					// Linear scan of the roster. senderIsFriend stays true once any entry's uid matches "f".
					for (int i = 0; i < MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().size(); i++) {
						if(object.getString("f").equals(MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().getRosterData(context,false).get(i).getUser_uid())){
							senderIsFriend = true;
						}
					}
					// If the sender is a friend, the whole message goes to the friend-chat handler
					// and the method returns early. In that case nothing is stored here, and no
					// sound, notification or alarm comes from this method.
					if(senderIsFriend){
						RosterElementEntity ree = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().getFriendInfoByUserId(object.getString("f"));
						ChatDataHelper.addChatMessageData(context, ree, fp, 0, true
								, true, addMessagesObserver,object.getString("fingerprint"));
						return;
					}else{
						// The original message is looked up by fingerprint in the sender's list;
						// -1 means it was not found and nothing is removed, and the recall entity
						// itself is still stored below.
						int index = MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getIndexByfingerPrintOfProtocal(object.getString("fingerprint"),object.getString("f"));
						if(index!=-1){
							MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getMessages(context,object.getString("f")).remove(index,true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cme.setFingerPrintOfProtocal(fp);
			
			// Only type-2 incoming messages get voice status 1.
			if(tcmd.getTy() == 2)// 语音消息
				cme.setVoiceStatus(1);
			
			// The message is keyed by the sender's uid, so it joins the temp chat with that
			// sender.
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
					.putMessage(context, tcmd.getF(), cme);
		}
		
		// ** 消息提示声
		if(promptMusic)
			PromtHelper.messagePromt(context);
		
		int unReadAlarmCountToAdd = 0;
		// Worked example: if the temp chat open in front is with "A" and a message comes from "B",
		// the unread count grows by 1 and a notification may show. A message from "A" adds 0 and
		// shows no notification. A null front uid counts as "not viewing".
		if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID() == null
				|| !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID().equals(tcmd.getF()))
		{
			// 未读信息条数+1
			unReadAlarmCountToAdd = 1;
			// ** 显示系统状态栏通知
			if(fireNotification)
				NotificationPromptHelper.showATempChatMsgNotivication(context, tcmd.getTy(), tcmd.getM()
						, tcmd.getF(), tcmd.getNickName());
		}
		
		// The alarm entry is always written, even with an increment of 0, so the conversation list
		// updates while the chat is open.
		MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
				.addATempChatMsgAlarm(context, tcmd, time, unReadAlarmCountToAdd);
	}

	//新增一条文本类型的消息
	public static void addMsgItemToChat_TO_TEXT(Context context, String friendUid, String message, String fingerPring)
	{
		addMsgItemToChat(context, friendUid, ChatMsgEntity.createChatMsgEntity_TO_TEXT(message, fingerPring));
	}

	//新增一条图片类型的消息
	public static void addMsgItemToChat_TO_IMAGE(Context context, String friendUid, String fileName, String fingerPring)
	{
		addMsgItemToChat(context, friendUid, ChatMsgEntity.createChatMsgEntity_TO_IMAGE(fileName, fingerPring));
	}

	//新增一条音频类型的消息
	public static void addMsgItemToChat_TO_VOICE(Context context, String friendUid, String fileName, String fingerPring)
	{
		addMsgItemToChat(context, friendUid, ChatMsgEntity.createChatMsgEntity_TO_VOICE(fileName, fingerPring));
	}

	//新增一条文件类型的消息
	public static ChatMsgEntity addMsgItemToChat_TO_FILE(Context context, String friendUid, String fileName, String md5, long fileLength, String filePath, String fingerPring)
	{
		return addMsgItemToChat(context, friendUid, ChatMsgEntity.createChatMsgEntity_TO_FILE(fileName, md5, fileLength, filePath, fingerPring));
	}

	//新增一条视频类型的消息
	public static ChatMsgEntity addMsgItemToChat_TO_SHORTVIDEO(Context context, String friendUid, String fileName, String md5, long fileLength, String filePath, String fingerPring)
	{
		return addMsgItemToChat(context, friendUid, ChatMsgEntity.createChatMsgEntity_TO_SHORTVIDEO(fileName, md5, fileLength, filePath, fingerPring));
	}

	/**
	 * The same entity that was stored is returned, so the file and short-video callers can keep a
	 * reference to it.
	 */
	public static ChatMsgEntity addMsgItemToChat(Context context, String friendUid, ChatMsgEntity cme)
	{
		MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
				.putMessage(context, friendUid, cme);

		return cme;
	}
}
