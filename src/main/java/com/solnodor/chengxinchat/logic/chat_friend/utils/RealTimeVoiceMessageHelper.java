/*
 * Handles the IM signals of a voice call. Each send method passes the friend's uid and one fixed
 * typeu to MessageHelper.sendSignal and returns that call's code unchanged. Each parse method
 * returns the message content as it arrived, because that content is already the sender's uid.
 */
package com.solnodor.chengxinchat.logic.chat_friend.utils;

import android.content.Context;

/**
 * 实时语音聊天的IM信令（内容为发出者的uid）：31 请求，32 取消请求，34 拒绝，35 结束。
 * 同意不走IM，由音视频SDK的事件通知对方。发送须在非UI线程调用，返回0表示已发出。
 */
public class RealTimeVoiceMessageHelper
{
	public static String pareseRealTimeVoiceRequest$Requestting_from$a(String msg)
	{
		return msg;
	}

	public static String pareseRealTimeVoiceRequest$Abort_from$a(String msg)
	{
		return msg;
	}

	public static String pareseRealTimeVoiceRequest$Reject_to$a(String msg)
	{
		return msg;
	}

	public static String pareseRealTimeVoice$EndChatting_from$a(String msg)
	{
		return msg;
	}

	/**
	 * The code from sendSignal is passed through as is, so a caller such as CallSignal can tell 0
	 * (sent) from any other result.
	 */
	public static int sendRealTimeVoiceRequest$Requestting_from$a(Context context, String friendUid)
	{
		return MessageHelper.sendSignal(context, friendUid, 31);
	}

	public static int sendRealTimeVoiceRequest$Abort_from$a(Context context, String friendUid)
	{
		return MessageHelper.sendSignal(context, friendUid, 32);
	}

	public static int sendRealTimeVoiceRequest$Reject_to$a(Context context, String friendUid)
	{
		return MessageHelper.sendSignal(context, friendUid, 34);
	}

	public static int sendRealTimeVoice$EndChatting_from$a(Context context, String friendUid)
	{
		return MessageHelper.sendSignal(context, friendUid, 35);
	}
}
