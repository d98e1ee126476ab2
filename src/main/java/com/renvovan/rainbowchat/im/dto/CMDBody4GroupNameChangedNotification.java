/*
 * Payload of the group-rename notice: the group id, its new name and the text to show, with
 * getters only; toString lists all three fields.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 服务端通知群名称被修改（typeu 51）。
 */
public class CMDBody4GroupNameChangedNotification
{
	private String gid;
	private String nnewGroupName;
	private String notificationContent;

	public String getGid()
	{
		return gid;
	}

	public String getNnewGroupName()
	{
		return nnewGroupName;
	}

	public String getNotificationContent()
	{
		return notificationContent;
	}

	@Override
	public String toString()
	{
		return "CMDBody4GroupNameChangedNotification[gid=" + gid + ", nnewGroupName=" + nnewGroupName
				+ ", notificationContent=" + notificationContent + "]";
	}
}
