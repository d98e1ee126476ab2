/*
 * Base message body built by the static factories, sent as JSON via toString and read back by
 * parseFromSender. Subclasses add their own fields and reuse fill, so every body shares f, t, m
 * and ty.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;

/**
 * IM聊天消息体（Gson JSON）：f 发送者uid，t 接收者（uid或gid），m 消息内容，ty 消息业务类型
 * （0 文本，1 图片，2 语音，3 礼物，4 索要礼物，5 文件，6 短视频，90 撤回）。
 */
public class MsgBodyRoot
{
	private String f;
	private String t;
	private String m;
	private int ty;

	/**
	 * 解析对方发来的消息体。
	 *
	 * @return 解析出错时返回null
	 */
	public static MsgBodyRoot parseFromSender(String json)
	{
		// Any parse failure, malformed JSON included, is swallowed and reported as null, so
		// callers must null-check.
		try
		{
			return new Gson().fromJson(json, MsgBodyRoot.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** 好友聊天的消息体：srcUid 发给 toUid */
	public static MsgBodyRoot constructFriendChatMsgBody(int ty, String srcUid, String toUid, String m)
	{
		return fill(new MsgBodyRoot(), ty, srcUid, toUid, m);
	}

	/** 填写消息体的各字段，供子类的构造方法使用 */
	protected static <T extends MsgBodyRoot> T fill(T body, int ty, String f, String t, String m)
	{
		// Private fields cannot be reached through the type variable T, hence this MsgBodyRoot
		// variable; the typed body is still returned so subclass factories can set their own
		// fields.
		MsgBodyRoot root = body;
		root.ty = ty;
		root.f = f;
		root.t = t;
		root.m = m;
		return body;
	}

	public String getF()
	{
		return f;
	}

	public String getT()
	{
		return t;
	}

	public String getM()
	{
		return m;
	}

	public int getTy()
	{
		return ty;
	}

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
