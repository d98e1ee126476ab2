/*
 * Temporary-chat message body that carries the sender's nickname and avatar file name besides the
 * root fields.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 临时聊天（陌生人聊天）的消息体，多带了发送者的昵称和头像文件名。
 */
public class MsgBody4Guest extends MsgBodyRoot
{
	private String nickName;
	private String userAvatarFileName;

	public static MsgBody4Guest constructGuestChatMsgBody(int ty, String srcUid, String srcNickName, String toUid, String m)
	{
		// The factory sets the nickname but leaves userAvatarFileName null; callers needing it
		// call setUserAvatarFileName afterwards.
		MsgBody4Guest body = fill(new MsgBody4Guest(), ty, srcUid, toUid, m);
		body.nickName = srcNickName;
		return body;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}
}
