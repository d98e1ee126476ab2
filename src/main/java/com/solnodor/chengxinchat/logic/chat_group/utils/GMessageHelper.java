/*
 * Parses incoming group IM payloads with Gson and sends outgoing group chat messages. Each
 * send*Async entry point picks a message type (0 text, 1 image, 2 voice, 5 file, 6 short video)
 * and funnels into sendMessageAsync. sendMessageAsync runs a MessageHelper.SendTask whose send
 * step calls sendChatMessage. sendChatMessage wraps the content with the local user's uid and
 * nickname into a group body and hands its JSON to SendDataHelper.
 */
package com.solnodor.chengxinchat.logic.chat_group.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.network.im.SendDataHelper;

import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 群聊IM消息的发送和解析。群聊消息（MsgBody4Group JSON）以 typeu 44 发给服务端，
 * 由服务端以 typeu 45 转给群内其他成员；gid "-1" 为世界频道（所有在线用户）。
 * 收到的群系统通知：46 我被拉入群，47 群通用通知（含撤回），48 群被解散，49 我被踢出，
 * 50 某人被踢出，51 群名被修改。
 */
public class GMessageHelper
{
	private static final String TAG = GMessageHelper.class.getSimpleName();

	/** 群聊消息发给服务端时的typeu */
	public static final int TYPEU_GROUP_CHAT_MSG_A$TO$SERVER = 44;

	// ------------------------------------------------------------------ 解析

	/** 群聊消息和 47-50 的群通知 */
	public static MsgBody4Group parseGroupChatMsg_SERVER$TO$B_Message(String json)
	{
		return fromJson(json, MsgBody4Group.class);
	}

	public static CMDBody4MyselfBeInvitedGroupResponse parseResponse4GroupSysCMD4MyselfBeInvited(String json)
	{
		return fromJson(json, CMDBody4MyselfBeInvitedGroupResponse.class);
	}

	public static CMDBody4GroupNameChangedNotification parseResponse4GroupSysCMD4GroupNameChanged(String json)
	{
		return fromJson(json, CMDBody4GroupNameChangedNotification.class);
	}

	/**
	 * Any parse failure, including malformed JSON, is logged with the raw text and turned into
	 * null, so callers must check the result before use.
	 */
	private static <T> T fromJson(String json, Class<T> clazz)
	{
		try
		{
			return new Gson().fromJson(json, clazz);
		}
		catch (Exception e)
		{
			Log.w(TAG, "群消息无法解析：" + json, e);
			return null;
		}
	}

	// ------------------------------------------------------------------ 发送

	public static void sendPlainTextMessageAsync(Activity context, String gid, String message, Observer sucessObs)
	{
		// Text is the only type whose fingerprint is generated here. For the other types the
		// caller passes the fingerprint it already gave the list entity, so the entry and the sent
		// message share one fingerprint.
		sendMessageAsync(context, 0, gid, message, Protocal.genFingerPrint(), sucessObs);
	}

	public static void sendImageMessageAsync(Activity context, String gid, String imageFileName, String fingerPrint, Observer sucessObs)
	{
		sendMessageAsync(context, 1, gid, imageFileName, fingerPrint, sucessObs);
	}

	public static void sendVoiceMessageAsync(Activity context, String gid, String voiceFileName, String fingerPrint, Observer sucessObs)
	{
		sendMessageAsync(context, 2, gid, voiceFileName, fingerPrint, sucessObs);
	}

	public static void sendFileMessageAsync(Activity context, String gid, FileMeta content, String fingerPrint, Observer sucessObs)
	{
		// File and short video content travels as the FileMeta's Gson JSON text.
		sendMessageAsync(context, 5, gid, new Gson().toJson(content), fingerPrint, sucessObs);
	}

	public static void sendShortVideoMessageAsync(Activity context, String gid, FileMeta content, String fingerPrint, Observer sucessObs)
	{
		sendMessageAsync(context, 6, gid, new Gson().toJson(content), fingerPrint, sucessObs);
	}

	/**
	 * 在后台发出一条群聊消息。发出成功后：文本此时才加入聊天列表（其它类型已由调用者加入），
	 * 通知 sucessObs，并更新该群的提醒；失败时提示。
	 */
	private static void sendMessageAsync(final Activity context, final int msgType, final String gid
			, final String message, final String fingerPrint, Observer sucessObs)
	{
		// Null or empty content is dropped silently: no task runs and sucessObs is not notified.
		if(message == null || message.length() == 0)
			return;

		new MessageHelper.SendTask(context, sucessObs)
		{
			@Override
			protected int send()
			{
				return sendChatMessage(context, msgType, gid, message, fingerPrint);
			}

			@Override
			protected void addToChat()
			{
				// Only type 0 is added here; adding other types again would duplicate the entry
				// the caller already put in the list.
				if(msgType == 0)
					GChatDataHelper.addMsgItemToChat_TO_TEXT(context, gid, message, fingerPrint);
			}

			@Override
			protected void addAlarm()
			{
				// 世界频道的提醒只提示收到的消息
				GroupEntity ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
				// A gid with no cached group info gets no alarm, and neither does the world
				// channel. Other groups get the shown text with 0 added to the unread count, since
				// the message is one's own.
				if(ge != null && !GroupEntity.isWorldChat(gid))
					MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addGroupChatMsgAlarm(context, gid, ge.getG_name()
							, ChatDataHelper.parseMessageForShow(context, message, msgType), 0);
			}
		}.execute();
	}

	/**
	 * 发出一条群聊消息（须在非UI线程调用）。
	 *
	 * @return 0表示已发出，其它值为错误码
	 */
	public static int sendChatMessage(Context context, int msgType, String gid, String message, String fingerPrint)
	{
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(msgType, localUser.getUser_uid(), localUser.getNickname(), gid, message);
		// The body goes out as JSON with receiver "0" and typeu 44. SendDataHelper's result is
		// returned as is, with 0 meaning sent.
		return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(body), true, fingerPrint, TYPEU_GROUP_CHAT_MSG_A$TO$SERVER);
	}
}
