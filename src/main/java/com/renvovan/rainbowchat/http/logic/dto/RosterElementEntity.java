/*
 * A user's profile and live status, used both for roster entries and for the logged-in user.
 * Status changes go through online or offline, which set liveStatus and then tell the one
 * class-wide observer, so whoever registered with setLiveStatusChangeObs hears about every
 * entity's changes.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;
import java.util.Observer;

/**
 * 用户信息实体：好友列表中的一个好友，也用于本地用户。
 */
public class RosterElementEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 好友上下线时通知的观察者，update 的参数为状态变化的那个实体。 */
	private static Observer liveStatusChangeObs = null;

	private String user_uid;
	private String nickname;
	/** "1" 为男，"0" 为女，"" 为未选择。 */
	private String user_sex;
	private String userAvatarFileName;
	private String maxFriend;
	/** 0 表示离线，1 表示在线。 */
	private int liveStatus = 0;

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getUser_sex()
	{
		return user_sex;
	}

	public void setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
	}

	/**
	 * Only exactly "1" counts as male; "0", "" and null all give false.
	 */
	public boolean isMan()
	{
		return "1".equals(user_sex);
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public String getMaxFriend()
	{
		return maxFriend;
	}

	public int getLiveStatus()
	{
		return liveStatus;
	}

	public boolean isOnline()
	{
		return liveStatus == 1;
	}

	/** 设为在线并通知观察者。 */
	public void online()
	{
		changeLiveStatus(1);
	}

	/** 设为离线并通知观察者。 */
	public void offline()
	{
		changeLiveStatus(0);
	}

	/**
	 * Notifies even when the status is unchanged, passing null as the Observable and this entity
	 * as the argument.
	 */
	private void changeLiveStatus(int liveStatus)
	{
		this.liveStatus = liveStatus;
		if(liveStatusChangeObs != null)
			liveStatusChangeObs.update(null, this);
	}

	public static void setLiveStatusChangeObs(Observer liveStatusChangeObs)
	{
		RosterElementEntity.liveStatusChangeObs = liveStatusChangeObs;
	}
}
