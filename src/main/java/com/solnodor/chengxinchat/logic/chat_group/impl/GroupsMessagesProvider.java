package com.solnodor.chengxinchat.logic.chat_group.impl;

import com.solnodor.chengxinchat.logic.chat_friend.impl.MessagesProvider;

/**
 * 群聊消息数据的提供者：每个群（gid，含世界频道"-1"）一个消息列表，用法同好友的消息列表。
 */
public class GroupsMessagesProvider extends MessagesProvider
{
}
