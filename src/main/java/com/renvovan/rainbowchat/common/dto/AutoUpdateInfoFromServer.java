/*
 * Holds the server's answer to a version check: whether the client must update, plus the latest
 * APK's version code, file size and download address, exposed through getters only.
 */
package com.renvovan.rainbowchat.common.dto;

/**
 * 版本检查的服务端结果。
 */
public class AutoUpdateInfoFromServer
{
	private boolean needUpdate;
	private int latestClientAPKVercionCode;
	private long latestClientAPKFileSize;
	private String latestClientAPKURL;

	public boolean isNeedUpdate()
	{
		return needUpdate;
	}

	public int getLatestClientAPKVercionCode()
	{
		return latestClientAPKVercionCode;
	}

	public long getLatestClientAPKFileSize()
	{
		return latestClientAPKFileSize;
	}

	public String getLatestClientAPKURL()
	{
		return latestClientAPKURL;
	}
}
