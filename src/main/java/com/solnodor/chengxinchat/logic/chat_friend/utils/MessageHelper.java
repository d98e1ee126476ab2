/*
 * Sends friend-chat, add-friend and call-signalling messages over the IM channel, and parses their
 * incoming contents. Most parse methods return the content unchanged, because those payloads are
 * plain uids or text; only user-info payloads go through Gson. Chat sends run inside a SendTask,
 * an AsyncTask whose result code decides between an error toast and the success steps: add to the
 * chat list, notify the caller, add an alarm. Add-friend and signalling senders run synchronously,
 * so they must be called off the UI thread; every sender ends in SendDataHelper.sendMessageImpl
 * with its typeu.
 */
package com.solnodor.chengxinchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.network.im.SendDataHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 好友聊天、加好友和音视频聊天的IM消息的发送和解析。
 * <p>
 * typeu：1/2 好友上线/下线（内容为其uid），3 好友聊天消息（MsgBodyRoot JSON），
 * 5 加好友请求（发给服务端，内容 {"t":对方uid,"say":附言}），6 加好友出错（内容为出错原因），7 收到加好友请求，
 * 8/9 同意/拒绝加好友（发给服务端，内容 {"t":请求人uid}），10/12 我的请求被同意/拒绝
 * （7、10、12的内容为对方的用户信息JSON），
 * 14-20 音视频聊天的信令（内容为发出者的uid）。
 */
public class MessageHelper
{
	private static final String TAG = MessageHelper.class.getSimpleName();

	// ------------------------------------------------------------------ 解析

	public static String pareseRecieveOnlineNotivication(String msg)
	{
		return msg;
	}

	public static String pareseRecieveOfflineNotivication(String msg)
	{
		return msg;
	}

	public static String parseAddFriendRequestResponse_for$error_server$to$a(String msg)
	{
		return msg;
	}

	public static RosterElementEntity parseAddFriendRequestInfo_server$to$b(String msg)
	{
		return parseUserInfo(msg);
	}

	public static RosterElementEntity parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(String msg)
	{
		return parseUserInfo(msg);
	}

	public static RosterElementEntity parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(String msg)
	{
		return parseUserInfo(msg);
	}

	/**
	 * Any Gson failure is logged and turned into null, so callers of the three user-info parsers
	 * must handle a null result.
	 */
	private static RosterElementEntity parseUserInfo(String json)
	{
		try
		{
			return new Gson().fromJson(json, RosterElementEntity.class);
		}
		catch (Exception e)
		{
			Log.w(TAG, "用户信息无法解析：" + json, e);
			return null;
		}
	}

	public static String pareseVideoAndVoice$EndChatting_from$a(String msg)
	{
		return msg;
	}

	public static String pareseVideoAndVoice$SwitchToVoiceOnly_from$a(String msg)
	{
		return msg;
	}

	public static String pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(String msg)
	{
		return msg;
	}

	public static String pareseVideoAndVoiceRequest$Requestting_from$a(String msg)
	{
		return msg;
	}

	public static String pareseVideoAndVoiceRequest$Abort_from$a(String msg)
	{
		return msg;
	}

	public static String pareseVideoAndVoiceRequest$Accept_to$a(String msg)
	{
		return msg;
	}

	public static String pareseVideoAndVoiceRequest$Reject_to$a(String msg)
	{
		return msg;
	}

	// ------------------------------------------------------------------ 好友聊天消息

	public static void sendPlainTextMessageAsync(Context context, String friendUid, String message, Observer sucessObs)
	{
		// Plain text and gifts get a fresh fingerprint here. Image, voice, file and short-video
		// callers pass their own, because those messages are already in the chat list under that
		// fingerprint.
		sendMessageAsync(context, 0, friendUid, message, Protocal.genFingerPrint(), sucessObs);
	}

	public static void sendImageMessageAsync(Activity context, String friendUid, String imageFileName, String fingerPrint, Observer sucessObs)
	{
		// The msgType values 0, 1, 2, 3, 5 and 6 are MsgBodyRoot business types; every one of them
		// is sent under typeu 3 by sendChatMessage.
		sendMessageAsync(context, 1, friendUid, imageFileName, fingerPrint, sucessObs);
	}

	public static void sendVoiceMessageAsync(Activity context, String friendUid, String voiceFileName, String fingerPrint, Observer sucessObs)
	{
		sendMessageAsync(context, 2, friendUid, voiceFileName, fingerPrint, sucessObs);
	}

	/** 赠送礼物：内容为礼物的ident */
	public static void sendGift$For$SendMessageAsync(Activity context, String friendUid, String giftIdent, Observer sucessObs)
	{
		sendMessageAsync(context, 3, friendUid, giftIdent, Protocal.genFingerPrint(), sucessObs);
	}

	public static void sendFileMessageAsync(Activity context, String friendUid, FileMeta content, String fingerPrint, Observer sucessObs)
	{
		// File and short-video metadata are serialised to JSON and sent as the message content.
		sendMessageAsync(context, 5, friendUid, new Gson().toJson(content), fingerPrint, sucessObs);
	}

	public static void sendShortVideoMessageAsync(Activity context, String friendUid, FileMeta content, String fingerPrint, Observer sucessObs)
	{
		sendMessageAsync(context, 6, friendUid, new Gson().toJson(content), fingerPrint, sucessObs);
	}

	/**
	 * 在后台发出一条好友聊天消息。发出成功后：文本和礼物此时才加入聊天列表（其它类型已由调用者加入），
	 * 通知 sucessObs，并更新与该好友的提醒；失败时提示。
	 *
	 * @param msgType 消息业务类型（见 MsgBodyRoot）
	 */
	private static void sendMessageAsync(final Context context, final int msgType, final String friendUid
			, final String message, final String fingerPrint, Observer sucessObs)
	{
		// Null or empty content is dropped silently: no task runs, no observer is notified and no
		// error is shown.
		if(message == null || message.length() == 0)
			return;

		new SendTask(context, sucessObs)
		{
			@Override
			protected int send()
			{
				return sendChatMessage(context, msgType, friendUid, message, fingerPrint);
			}

			@Override
			protected void addToChat()
			{
				// Only text (0) and gift (3) are added after a successful send. The other types
				// are already in the list, so adding them here would duplicate them.
				if(msgType == 0)
					ChatDataHelper.addMsgItemToChat_TO_TEXT(context, friendUid, message, fingerPrint);
				else if(msgType == 3)
					ChatDataHelper.addMsgItemToChat_TO_GIFT$FOR$SEND(context, friendUid, message, fingerPrint);
			}

			@Override
			protected void addAlarm()
			{
				// No alarm is added when friendUid is not in the friends list.
				RosterElementEntity friend = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUid);
				if(friend != null)
					MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addChatMessageAlarm(context, friend
							, ChatDataHelper.parseMessageForShow(context, message, msgType), 0);
			}
		}.execute();
	}

	/**
	 * 在后台发出一条聊天消息（好友聊天和群聊共用）。发出成功后依次：addToChat()、通知 sucessObs、
	 * addAlarm()；失败时提示。
	 */
	public abstract static class SendTask extends AsyncTask<Object, Integer, Integer>
	{
		private final Context context;
		private final Observer sucessObs;

		public SendTask(Context context, Observer sucessObs)
		{
			this.context = context;
			this.sucessObs = sucessObs;
		}

		/** 在非UI线程发出消息，返回0表示已发出，其它值为错误码 */
		protected abstract int send();

		/** 此时才加入聊天列表的消息（如文本）在这里加入 */
		protected abstract void addToChat();

		protected abstract void addAlarm();

		@Override
		protected Integer doInBackground(Object... params)
		{
			// params are ignored; all the data comes from the fields that the subclass captured.
			return send();
		}

		@Override
		protected void onPostExecute(Integer code)
		{
			// Any nonzero code is logged and shown as a toast, and all three success steps are
			// skipped.
			if(code != 0)
			{
				Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
				WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
				return;
			}

			// The message is in the chat list before sucessObs runs, so an observer that refreshes
			// the list already sees it.
			addToChat();
			if(sucessObs != null)
				sucessObs.update(null, null);
			addAlarm();
		}
	}

	/**
	 * 发出一条好友聊天消息（typeu 3，须在非UI线程调用）。
	 *
	 * @return 0表示已发出，其它值为错误码
	 */
	public static int sendChatMessage(Context context, int msgType, String friendUid, String message, String fingerPrint)
	{
		// The local uid is the sender and friendUid the receiver. The body is sent as JSON under
		// typeu 3 with the given fingerprint, passing true where sendSignal passes false.
		MsgBodyRoot body = MsgBodyRoot.constructFriendChatMsgBody(msgType, localUid(context), friendUid, message);
		return SendDataHelper.sendMessageImpl(context, friendUid, new Gson().toJson(body), true, fingerPrint, 3);
	}

	private static String localUid(Context context)
	{
		return MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
	}

	// ------------------------------------------------------------------ 加好友（须在非UI线程调用，返回0表示已发出）

	/** 请求加对方为好友（typeu 5，经服务端转给对方） */
	public static int sendAddFriendRequestToServerMessage(Context context, String friendUid, String say)
	{
		return sendToServer(context, 5, friendUid, say);
	}

	/** 同意 srcUid 的加好友请求（typeu 8） */
	public static int sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(Context context, String srcUid)
	{
		return sendToServer(context, 8, srcUid, null);
	}

	/** 拒绝 srcUid 的加好友请求（typeu 9） */
	public static int sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(Context context, String srcUid)
	{
		return sendToServer(context, 9, srcUid, null);
	}

	private static int sendToServer(Context context, int typeu, String toUid, String say)
	{
		// "say" is added only when it is given, so the agree and reject bodies hold just
		// {"t":uid}.
		Map<String, String> body = new HashMap<String, String>();
		body.put("t", toUid);
		if(say != null)
			body.put("say", say);
		// All three types are addressed to "0" rather than to the other user; that user's uid
		// travels in "t". Each message gets a fresh fingerprint.
		return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(body), true, Protocal.genFingerPrint(), typeu);
	}

	// ------------------------------------------------------------------ 音视频聊天信令（须在非UI线程调用，返回0表示已发出）

	/** 请求与好友视频聊天（typeu 17） */
	public static int sendVideoAndVoiceRequest$Requestting_from$a(Context context, String friendUid)
	{
		return sendSignal(context, friendUid, 17);
	}

	/** 取消我发出的视频聊天请求（typeu 18） */
	public static int sendVideoAndVoiceRequest$Abort_from$a(Context context, String friendUid)
	{
		return sendSignal(context, friendUid, 18);
	}

	/** 同意好友的视频聊天请求（typeu 19） */
	public static int sendVideoAndVoiceRequest$Accept_to$a(Context context, String friendUid)
	{
		return sendSignal(context, friendUid, 19);
	}

	/** 拒绝好友的视频聊天请求（typeu 20） */
	public static int sendVideoAndVoiceRequest$Reject_to$a(Context context, String friendUid)
	{
		return sendSignal(context, friendUid, 20);
	}

	/** 结束视频聊天（typeu 14） */
	public static int sendVideoAndVoice$EndChatting_from$a(Context context, String friendUid)
	{
		return sendSignal(context, friendUid, 14);
	}

	/** 切换到纯语音（typeu 15） */
	public static int sendVideoAndVoice$SwitchToVoiceOnly_from$a(Context context, String friendUid)
	{
		return sendSignal(context, friendUid, 15);
	}

	/** 切换回音视频（typeu 16） */
	public static int sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(Context context, String friendUid)
	{
		return sendSignal(context, friendUid, 16);
	}

	/** 信令直接发给好友，内容为我的uid */
	static int sendSignal(Context context, String friendUid, int typeu)
	{
		// The content is the sender's own uid, which the receiving side's pass-through parsers
		// return as is. Each signal gets a fresh fingerprint and passes false where chat messages
		// pass true.
		return SendDataHelper.sendMessageImpl(context, friendUid, localUid(context), false, Protocal.genFingerPrint(), typeu);
	}
}
