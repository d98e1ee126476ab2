/*
 * One group as shown in the group list, serializable so it can be passed whole. The constant id
 * and isWorldChat mark the world channel, and imIsInGroup starts true, so an entity built without
 * that server field counts the user as a member.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 群信息实体（群列表中的一个群）。gid为"-1"的是世界频道（所有在线用户）。
 */
public class GroupEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 世界频道的群id */
	public static final String WORLD_CHAT_GID = "-1";

	private String g_id;
	private String g_name;
	private String g_owner_user_uid;
	private int g_member_count;
	/** 服务端查询群信息时返回：当前用户是否仍在此群中 */
	private boolean imIsInGroup = true;

	/**
	 * Compares from the constant's side, so a null gid gives false instead of throwing.
	 */
	public static boolean isWorldChat(String gid)
	{
		return WORLD_CHAT_GID.equals(gid);
	}

	public String getG_id()
	{
		return g_id;
	}

	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}

	public String getG_name()
	{
		return g_name;
	}

	public void setG_name(String g_name)
	{
		this.g_name = g_name;
	}

	public boolean myselfIsInGroup()
	{
		return imIsInGroup;
	}

	@Override
	public String toString()
	{
		return "GroupEntity[g_id=" + g_id + ", g_name=" + g_name + ", g_owner_user_uid=" + g_owner_user_uid
				+ ", g_member_count=" + g_member_count + ", imIsInGroup=" + imIsInGroup + "]";
	}
}
