/*
 * Invitation notice payload that reuses every GroupEntity field for the new group and adds only
 * the inviter's nickname.
 */
package com.renvovan.rainbowchat.im.dto;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

/**
 * 服务端通知“我”被拉入群聊（typeu 46）：即新群的信息，外加邀请人的昵称。
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity
{
	private static final long serialVersionUID = 1L;

	private String initveBeNickName;

	public String getInitveBeNickName()
	{
		return initveBeNickName;
	}
}
