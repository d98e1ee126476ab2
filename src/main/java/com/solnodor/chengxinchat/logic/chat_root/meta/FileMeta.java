/*
 * Carries a file's name, MD5, length and local path. It rebuilds itself from the Gson JSON text
 * that ChatMsgEntity and GMessageHelper produce from it.
 */
package com.solnodor.chengxinchat.logic.chat_root.meta;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 文件（大文件、短视频）消息的元数据。IM消息体中以Gson JSON文本的形式传输。
 */
public class FileMeta implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fileName;
	private String fileMd5;
	private long fileLength;
	/** 文件在本机上的完整路径（对方收到时为空） */
	private String filePath;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	/**
	 * 从JSON文本还原。
	 *
	 * @return 文本不是合法的FileMeta JSON时返回null
	 */
	public static FileMeta fromJSON(String json)
	{
		try
		{
			return new Gson().fromJson(json, FileMeta.class);
		}
		catch (Exception e)
		{
			// Any Gson failure, such as a malformed string, yields null instead of an exception,
			// so callers must check the result.
			return null;
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}
}
