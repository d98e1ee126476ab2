/*
 * Integer codes that label kinds of alarm messages, from friend requests and rejections to
 * received, system and group chat messages; 3 and 5 are unassigned.
 */
package com.solnodor.chengxinchat.logic.alarm;

/**
 * 定义消息的类型。
 */
public interface AlarmMessageType
{
	public final static int undefine = 0;
	/**加好友请求*/
	public final static int addFriendRequest = 1;
	/**被拒绝了加好友请求*/
	public final static int addFriendBeReject = 2;
	/**收到消息了*/
	public final static int reviceMessage = 4;
	/**开发团队通知*/
	public final static int systemDevTeam = 6;
	/**“信通小助手”机器人*/
	public final static int systemQNA = 7;
	/**群聊临时会话新消息*/
	public final static int tempChatMessage = 8;
	/**群聊新消息*/
	public final static int groupChatMessage = 9;
}
