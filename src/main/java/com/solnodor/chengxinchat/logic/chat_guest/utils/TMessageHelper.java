/*
 * Sends temporary-chat messages and parses incoming ones with Gson. Each typed method chooses a
 * type number and a content string: the plain name for image and voice, or the Gson JSON of a
 * FileMeta for files and short videos. sendMessageAsync refuses receivers who are already friends
 * and runs the network send in an AsyncTask. The send builds a MsgBody4Guest from the local user's
 * info and hands its JSON to SendDataHelper with QoS on. A zero result stores text locally, runs
 * the observer and writes an alarm entry; any other result shows an error toast.
 */
package com.solnodor.chengxinchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.alarm.AlarmsProvider;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.network.im.SendDataHelper;

import java.text.MessageFormat;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

public class TMessageHelper {
	private final static String TAG = TMessageHelper.class.getSimpleName();

	public static MsgBody4Guest parseTempChatMsg_SERVER$TO$B_Message(String json) {
		System.out.println("!!!!!!收到服务端发过来的临时聊天信息：" + json);
		// Gson maps the JSON fields onto MsgBody4Guest; malformed input throws and is not caught
		// here.
		return new Gson().fromJson(json, MsgBody4Guest.class);
	}

	public static void sendPlainTextMessageAsync(Activity context, String sourceUid, String sourceNickName,
			String message, Observer sucessObs) {
		// Only the text path makes its own fingerprint; every other type takes one from the
		// caller. A resent text therefore gets a new fingerprint.
		String fingerPring = Protocal.genFingerPrint();
		sendMessageAsync(context, 0, sourceUid, sourceNickName, message, fingerPring,
				sucessObs);
	}

	public static void sendImageMessageAsync(Activity context, String sourceUid, String sourceNickName,
			String imageFileName, String fingerPring, Observer sucessObs) {
		sendMessageAsync(context, 1, sourceUid, sourceNickName, imageFileName,
				fingerPring, sucessObs);
	}

	public static void sendVoiceMessageAsync(Activity context, String sourceUid, String sourceNickName,
			String voiceFileName, String fingerPring, Observer sucessObs) {
		sendMessageAsync(context, 2, sourceUid, sourceNickName, voiceFileName,
				fingerPring, sucessObs);
	}

	public static void sendFileMessageAsync(Activity context, String sourceUid, String sourceNickName,
			FileMeta content, String fingerPring, Observer sucessObs) {
		// The message text is the FileMeta serialized to JSON with Gson; the short-video method
		// below does the same.
		sendMessageAsync(context, 5, sourceUid, sourceNickName,
				new Gson().toJson(content), fingerPring, sucessObs);
	}

	public static void sendShortVideoMessageAsync(Activity context, String sourceUid, String sourceNickName,
			FileMeta content, String fingerPring, Observer sucessObs) {
		sendMessageAsync(context, 6, sourceUid, sourceNickName,
				new Gson().toJson(content), fingerPring, sucessObs);
	}

	/**
	 * 发送消息给好友.
	 *
	 * @param messageType      消息类型
	 * @param friendUid        对方uid
	 * @param friendNickname   对方昵称
	 * @param message          聊天消息内容文本
	 * @param sucessSendManual 指定发送成功时要外加执行的额外逻辑实现
	 */
	private static void sendMessageAsync(Activity context, int messageType, String friendUid, String friendNickname,
			String message, String fingerPring, Observer sucessSendManual) {
		// A null or empty message returns silently: no toast, no send, no observer call.
		if (message != null && message.length() > 0) {
			// The friend check runs first on the calling thread, so a receiver who is now a friend
			// gets a warning toast with their nickname (or "He/She" when the nickname is null) and
			// nothing is sent.
			if (MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider()
					.isUserInRoster(friendUid)) {
				WidgetUtils.showToastLong(context, MessageFormat.format(
						context.getString(R.string.temp_chat_has_already_be_friend),
						friendNickname == null ? "He/She" : friendNickname),
						WidgetUtils.ToastType.WARN);
				return;
			}

			new AsyncTask<Object, Integer, Integer>() {
				private Observer sucessObs = null;

				@Override
				protected Integer doInBackground(Object... arg0) {
					// The observer arrives as arg0[0] from execute below, which always passes
					// exactly one element here.
					if (arg0 != null)
						this.sucessObs = (Observer) (arg0[0]);

					// This runs off the main thread; onPostExecute then runs on the UI thread, so
					// the toasts and list updates happen there.
					return sendChatMessage(context, messageType, friendUid, message, fingerPring);
				}

				@Override
				protected void onPostExecute(Integer code) {
					// Following the doc of sendChatMessage, 0 means the message was handed to the
					// network; the Integer is unboxed here.
					if (code == 0) {
						// Only text (the default case) is added to the local chat list here; the
						// image, voice, file and short-video cases add nothing.
						switch (messageType) {
							// 图片
							case 1:
								break;
							// 语音
							case 2:
								break;
							// 文件、短视频
							case 5:
							case 6:
								break;
							default:
								TChatDataHelper.addMsgItemToChat_TO_TEXT(context, friendUid,
										message, fingerPring);
								break;
						}

						// 以方便外界使用额外逻辑
						if (sucessObs != null)
							sucessObs.update(null, null);

						// An alarm entry is written for every type that sends successfully, after
						// the observer has run.
						AlarmsProvider.addATempChatMsgAlarmForLocal(context, messageType, friendUid, friendNickname,
								message);
					} else {
						Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
						WidgetUtils.showToast(context,
								context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
					}
				}
			}.execute(sucessSendManual);
		}
	}

	/**
	 * 向对方发送一条临时会话聊天消息。
	 *
	 * @param messageType 消息类型
	 * @param friendUid   对方uid
	 * @param message     消息内容
	 * @param fp          消息指纹码
	 * @return 状态码，0 标识函数一切执行正常并已完成将消息发出到网络，其它值为错误码
	 */
	public static int sendChatMessage(Context context, int messageType, String friendUid, String message, String fp) {
		// QoS is always true on this public entry point.
		return sendTempChatMsg_A$TO$SERVER_Message(context, messageType, friendUid, message, true, fp);
	}

	private static int sendTempChatMsg_A$TO$SERVER_Message(Context context, int messageType, String friendUid,
			String message, boolean QoS, String fp) {
		MsgBody4Guest tcmd = constructTempChatMsgDTOForSend(context, messageType, friendUid, message);
		return sendTempChatMsg_A$TO$SERVER_Message(context, tcmd, QoS, fp);
	}

	private static int sendTempChatMsg_A$TO$SERVER_Message(Context context, MsgBody4Guest tcmd, boolean QoS, String fp) {
		// The body sent is the Gson JSON of the MsgBody4Guest.
		return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(tcmd),
				QoS, fp, 42);
	}

	private static MsgBody4Guest constructTempChatMsgDTOForSend(Context context, int messageType, String friendUid,
			String message) {
		// The sender is always the logged-in user; constructTempChatMsgDTO below lets the caller
		// supply the sender instead.
		return MsgBody4Guest.constructGuestChatMsgBody(messageType,
				MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(),
				MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getNickname(),
				friendUid, message);
	}

	public static MsgBody4Guest constructTempChatMsgDTO(int messageType, String sourceUid, String sourceNickName,
			String friendUid, String message) {
		return MsgBody4Guest.constructGuestChatMsgBody(messageType, sourceUid, sourceNickName, friendUid, message);
	}
}
