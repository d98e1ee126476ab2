/*
 * Keeps one observable message list per chat partner id, created the first time it is asked for,
 * so screens can observe a list before any message arrives. putMessage appends through that list.
 * Lookups by protocol fingerprint either give a position inside one partner's list or, for
 * send-status updates, search every list and notify the observers of the list that holds the
 * match.
 */
package com.solnodor.chengxinchat.logic.chat_friend.impl;

import android.content.Context;

import com.eva.android.ArrayListObservable;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;

import java.util.HashMap;

/**
 * 聊天消息数据的提供者：每个聊天对象（好友或临时聊天对象的uid）一个消息列表，
 * 界面通过观察这些列表来刷新。
 */
public class MessagesProvider
{
	/** key 为聊天对象的id，value 为与之的消息列表 */
	private HashMap<String, ArrayListObservable<ChatMsgEntity>> allMessages = new HashMap<String, ArrayListObservable<ChatMsgEntity>>();

	/**
	 * 取与该聊天对象的消息列表，尚无时新建一个。
	 */
	public ArrayListObservable<ChatMsgEntity> getMessages(Context context, String id)
	{
		ArrayListObservable<ChatMsgEntity> messages = allMessages.get(id);
		if(messages == null)
		{
			messages = new ArrayListObservable<ChatMsgEntity>();
			// The new list is stored before it is returned, so later calls for the same id get the
			// same instance that observers are attached to.
			allMessages.put(id, messages);
		}
		return messages;
	}

	/**
	 * 在该聊天对象的消息列表末尾加入一条消息，并通知观察者（add）。
	 */
	public void putMessage(Context context, String id, ChatMsgEntity entity)
	{
		getMessages(context, id).add(entity);
	}

	/**
	 * 按消息指纹查找消息在该聊天对象的消息列表中的位置。
	 *
	 * @return 找不到时返回-1
	 */
	public int getIndexByfingerPrintOfProtocal(String fingerPrintOfProtocal, String id)
	{
		ArrayListObservable<ChatMsgEntity> messages = allMessages.get(id);
		// An unknown id or a null fingerprint gives -1 without any scan.
		if(messages != null && fingerPrintOfProtocal != null)
		{
			for(int i = 0; i < messages.getDataList().size(); i++)
			{
				if(fingerPrintOfProtocal.equals(messages.get(i).getFingerPrintOfProtocal()))
					return i;
			}
		}
		return -1;
	}

	/**
	 * 设置该指纹的消息（在任一消息列表中）的发送状态，并通知其列表的观察者。
	 *
	 * @return 找到了该消息时返回true
	 */
	public boolean updateSendStatus(String fingerPrintOfProtocal, int sendStatus)
	{
		for(ArrayListObservable<ChatMsgEntity> messages : allMessages.values())
		{
			for(ChatMsgEntity e : messages.getDataList())
			{
				if(fingerPrintOfProtocal != null && fingerPrintOfProtocal.equals(e.getFingerPrintOfProtocal()))
				{
					e.setSendStatus(sendStatus);
					// Only the list that holds the message is notified, with null as the data. The
					// scan stops at the first match, so a fingerprint present twice updates only
					// the first copy found.
					messages.notifyObservers(null);
					return true;
				}
			}
		}
		return false;
	}
}
