/*
 * Group chat message body: the root fields, with the group id in t, plus the sender's nickname.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 群聊消息体：t 为群id，多带了发送者的昵称。
 */
public class MsgBody4Group extends MsgBodyRoot
{
	private String nickName;

	public static MsgBody4Group constructGroupChatMsgBody(int ty, String srcUid, String srcNickName, String gid, String m)
	{
		// fill knows only the root fields, so the nickname is set here afterwards.
		MsgBody4Group body = fill(new MsgBody4Group(), ty, srcUid, gid, m);
		body.nickName = srcNickName;
		return body;
	}

	public String getNickName()
	{
		return nickName;
	}
}
