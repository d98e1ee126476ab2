package com.solnodor.chengxinchat.logic.chat_root.meta;

import android.os.Environment;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * 聊天界面列表中的一条消息。msgType 即列表项类型：0 我的文本，2 对方文本，4/5 图片，6/7 语音，
 * 8/9 gift4send，10/11 gift4get，12/13 文件，14 系统提示，15/16 短视频（0、4、6、8、10、12、15 为我发出的）。
 * <p>
 * 文件和短视频消息的 text 是 FileMeta 的JSON文本，textObject 是该 FileMeta。
 */
public class ChatMsgEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 我发出的消息的发送人名称 */
	public static final String NAME_MYSELF = "我";

	/** 发送状态：发送中 */
	public static final int SEND_STATUS_SENDING = 0;
	/** 发送状态：已发出 */
	public static final int SEND_STATUS_OK = 1;
	/** 发送状态：发送失败 */
	public static final int SEND_STATUS_FAILD = 2;

	private String name;
	private long date;
	private String text;
	private Object textObject;
	private int msgType;
	private String fingerPrintOfProtocal;
	private int sendStatus = SEND_STATUS_SENDING;
	/** 收到的语音：1 未听过，0 已听过 */
	private int voiceStatus = 0;
	private DownloadStatus downloadStatus = new DownloadStatus();
	/** 群聊中收到的消息的发送人uid */
	private String uidForBBSCome;
	private String userAvatarFileNameForBBSCome;

	private ChatMsgEntity(String name, long date, String text, int msgType)
	{
		this.name = name;
		this.date = (date <= 0 ? System.currentTimeMillis() : date);
		this.text = text;
		this.msgType = msgType;
	}

	private static ChatMsgEntity createTo(String text, int msgType, String fingerPrint, int sendStatus)
	{
		ChatMsgEntity e = new ChatMsgEntity(NAME_MYSELF, 0, text, msgType);
		e.fingerPrintOfProtocal = fingerPrint;
		e.sendStatus = sendStatus;
		return e;
	}

	private static ChatMsgEntity createWithFile(String name, long date, int msgType, FileMeta fm)
	{
		ChatMsgEntity e = new ChatMsgEntity(name, date, new Gson().toJson(fm), msgType);
		e.textObject = fm;
		e.sendStatus = SEND_STATUS_OK;
		return e;
	}

	public static ChatMsgEntity createChatMsgEntity_COME_TEXT(String nickName, String msg, long time)
	{
		return new ChatMsgEntity(nickName, time, msg, 2);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_IMAGE(String nickName, String imageFileName, long time)
	{
		return new ChatMsgEntity(nickName, time, imageFileName, 5);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_VOICE(String nickName, String voiceFileName, long time)
	{
		return new ChatMsgEntity(nickName, time, voiceFileName, 7);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_GIFT$FOR$SEND(String nickName, String giftIdent, long time)
	{
		return new ChatMsgEntity(nickName, time, giftIdent, 9);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_GIFT$FOR$GET(String nickName, String giftIdent, long time)
	{
		return new ChatMsgEntity(nickName, time, giftIdent, 11);
	}

	/** 收到的文件存放到系统的下载目录 */
	public static ChatMsgEntity createChatMsgEntity_COME_FILE(String nickName, String fileName, String fileMd5, long fileLength, long time)
	{
		String path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).getAbsolutePath();
		return createWithFile(nickName, time, 13, new FileMeta(fileName, fileMd5, fileLength, path));
	}

	/** 收到的短视频存放到短视频的接收目录 */
	public static ChatMsgEntity createChatMsgEntity_COME_SHORTVIDEO(String nickName, String fileName, String fileMd5, long fileLength, long time)
	{
		String path = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + fileName;
		return createWithFile(nickName, time, 16, new FileMeta(fileName, fileMd5, fileLength, path));
	}

	public static ChatMsgEntity createSystemMsgEntity_TEXT(String msg, long time)
	{
		return new ChatMsgEntity("", time, msg, 14);
	}

	/** 文本只在发送成功后才加入聊天列表，故为“已发出” */
	public static ChatMsgEntity createChatMsgEntity_TO_TEXT(String msg, String fingerPrint)
	{
		return createTo(msg, 0, fingerPrint, SEND_STATUS_OK);
	}

	/** 图片先加入聊天列表，上传并发出后才变为“已发出” */
	public static ChatMsgEntity createChatMsgEntity_TO_IMAGE(String imageFileName, String fingerPrint)
	{
		return createTo(imageFileName, 4, fingerPrint, SEND_STATUS_SENDING);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_VOICE(String voiceFileName, String fingerPrint)
	{
		return createTo(voiceFileName, 6, fingerPrint, SEND_STATUS_SENDING);
	}

	/** 礼物只在发送成功后才加入聊天列表，故为“已发出” */
	public static ChatMsgEntity createChatMsgEntity_TO_GIFT$FOR$SEND(String giftIdent, String fingerPrint)
	{
		return createTo(giftIdent, 8, fingerPrint, SEND_STATUS_OK);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_GIFT$FOR$GET(String giftIdent, String fingerPrint)
	{
		return createTo(giftIdent, 10, fingerPrint, SEND_STATUS_OK);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_FILE(String fileName, String fileMd5, long fileLength, String filePath, String fingerPrint)
	{
		ChatMsgEntity e = createWithFile(NAME_MYSELF, 0, 12, new FileMeta(fileName, fileMd5, fileLength, filePath));
		e.fingerPrintOfProtocal = fingerPrint;
		e.sendStatus = SEND_STATUS_SENDING;
		return e;
	}

	public static ChatMsgEntity createChatMsgEntity_TO_SHORTVIDEO(String fileName, String fileMd5, long fileLength, String filePath, String fingerPrint)
	{
		ChatMsgEntity e = createWithFile(NAME_MYSELF, 0, 15, new FileMeta(fileName, fileMd5, fileLength, filePath));
		e.fingerPrintOfProtocal = fingerPrint;
		e.sendStatus = SEND_STATUS_SENDING;
		return e;
	}

	/** 该列表项类型是否是我发出的消息 */
	public static boolean isOutgoing(int msgType)
	{
		return msgType == 0 || msgType == 4 || msgType == 6 || msgType == 8 || msgType == 10 || msgType == 12 || msgType == 15;
	}

	public boolean isOutgoing()
	{
		return isOutgoing(msgType);
	}

	public boolean isShortVideoMsg()
	{
		return msgType == 15 || msgType == 16;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getDate()
	{
		return date;
	}

	public String getDateHuman()
	{
		return OfflineMsgDTO.getTimeStringAutoShort2(new Date(date), true);
	}

	public String getText()
	{
		return text;
	}

	/** 文件和短视频消息的 FileMeta，其它消息为null */
	public Object getTextObject()
	{
		return textObject;
	}

	public int getMsgType()
	{
		return msgType;
	}

	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}

	public String getFingerPrintOfProtocal()
	{
		return fingerPrintOfProtocal;
	}

	public void setFingerPrintOfProtocal(String fingerPrintOfProtocal)
	{
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
	}

	public int getSendStatus()
	{
		return sendStatus;
	}

	public void setSendStatus(int sendStatus)
	{
		this.sendStatus = sendStatus;
	}

	public int getVoiceStatus()
	{
		return voiceStatus;
	}

	public void setVoiceStatus(int voiceStatus)
	{
		this.voiceStatus = voiceStatus;
	}

	public DownloadStatus getDownloadStatus()
	{
		return downloadStatus;
	}

	public String getUidForBBSCome()
	{
		return uidForBBSCome;
	}

	public void setUidForBBSCome(String uidForBBSCome)
	{
		this.uidForBBSCome = uidForBBSCome;
	}

	public String getUserAvatarFileNameForBBSCome()
	{
		return userAvatarFileNameForBBSCome;
	}

	public void setUserAvatarFileNameForBBSCome(String userAvatarFileNameForBBSCome)
	{
		this.userAvatarFileNameForBBSCome = userAvatarFileNameForBBSCome;
	}

	/**
	 * 收到的语音等文件的下载状态：status 0 未下载，1 下载中（progress 为百分比），2 已完成，3 失败。
	 */
	public static class DownloadStatus implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private int status = 0;
		private int progress = 0;

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public int getProgress()
		{
			return progress;
		}

		public void setProgress(int progress)
		{
			this.progress = progress;
		}
	}
}
