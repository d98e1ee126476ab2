/*
 * Static handlers for group message types MT45 to MT51 sent by the server. Most of them parse the
 * payload into a MsgBody4Group and resolve its target gid: a world-chat id maps to the default
 * world-chat entity, and any other id is looked up in the app's GroupsProvider. Only when that
 * lookup finds a group is a chat record written through GChatDataHelper; otherwise the message is
 * logged and dropped. Some handlers do more: MT46 adds the new group and posts a notification,
 * MT48 and MT49 remove the group, MT50 broadcasts an avatar-cache reset, and MT51 renames the
 * group. The class holds no state of its own.
 */
package com.solnodor.chengxinchat.network.im;

import android.content.Context;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_group.impl.GroupsProvider;
import com.solnodor.chengxinchat.logic.chat_group.utils.GChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GMessageHelper;
import com.solnodor.chengxinchat.logic.chat_root.utils.NotificationPromptHelper;
import com.solnodor.chengxinchat.utils.BroadcastToolKits;

public class ChatTransDataEventProcessor{
	private static final String TAG = ChatTransDataEventProcessor.class
			.getSimpleName();

	/**
	 * 【客户端】MT45 of GROUP!!! 当收到了来自服务器发出的群聊消息（通知）时将触发本事件.
	 * 
	 * @param context
	 *            本方法被调用时的上下文
	 * @param fingerPrintOfProtocal
	 *            服务端消息指纹
	 * @param s
	 *            被接收到的消息内容
	 */
	public static void processMT45_OF_GROUP$CHAT$MSG_SERVER$TO$B(
			Context context, String s, String fingerPrintOfProtocal) {
		// This parse only feeds the debug log; msgBody below comes from a second, separate parse
		// of the same string.
		Log.d(TAG, GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(s)
				.toString());

		MsgBody4Group msgBody = GMessageHelper
				.parseGroupChatMsg_SERVER$TO$B_Message(s);
		// The target gid from getT decides whether the message goes to world chat or to the
		// group-list lookup.
		String toGid = msgBody.getT();

		GroupEntity ge = null;
		// A world-chat id never reaches the group-list lookup, so it does not depend on the user's
		// group list.
		if (GroupEntity.isWorldChat(toGid)) {
			ge = GroupsProvider.getDefaultWorldChatEntity();
		} else {
			ge = MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().getGroupInfoByGid(toGid);
		}

		// 如果群信息不为空（即收到的gid在我的群列表里存在，否则就属于非正常的异常情况，将忽略之）
		if (ge != null) {
			// 【生成群聊内容信息数据】
			GChatDataHelper.addChatMessageData(context, ge.getG_id(),
					ge.getG_name(), msgBody, 0, true, true, fingerPrintOfProtocal);
		}
		// 目标群并不在我的群列表里
		else {
			// 本条群消息将被忽略
			Log.w(TAG, "来自userid=" + msgBody.getF() + "的群聊消息虽收到，但目标群"
					+ toGid + "并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	public static void processMT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER(
			Context context, String s) {
		// The parse result may be null. In that case nothing is stored and only the warning is
		// logged.
		CMDBody4MyselfBeInvitedGroupResponse cmdBody = GMessageHelper
				.parseResponse4GroupSysCMD4MyselfBeInvited(s);
		// A null parse result only logs null here; the null check below then turns it into the
		// warning branch.
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);

		// The group is put into the provider first. The other handlers accept a message only for
		// gids the provider returns, so this makes later messages for this group pass that check.
		if (cmdBody != null) {
			// 【将此新群放入到群列表中】
			MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().putGroup(cmdBody);

			// 【状态栏通知】
			NotificationPromptHelper.showMyselfBeInvitedGroupNotivication(
					context, cmdBody.getG_name(), cmdBody.getG_id());

			// 【生成群聊内容信息数据】
			String hintTex = "\"" + cmdBody.getInitveBeNickName() + "\""
					+ "邀请您加入了群聊";
			// The hint wraps the inviter's nickname in double quotes before the fixed invitation
			// text; for example, nickname A gives a quoted A followed by that text.
			GChatDataHelper.addSystemInfoData(context, cmdBody.getG_id(),
					cmdBody.getG_name(), hintTex, 0, true, true);
		} else {
			// 本条群消息将被忽略
			Log.w(TAG, "来自gid=" + (cmdBody != null ? cmdBody.getG_id() : null)
					+ "的加群成功后通知，但ge==null，本条通知将被忽略！！");
		}
	}

	public static void processMT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER(
			Context context, String fromUid, String s) {
		// MT47 uses the same parser and the same gid resolution as MT45, so server system notices
		// are stored as ordinary group chat message data.
		MsgBody4Group cmdBody = GMessageHelper
				.parseGroupChatMsg_SERVER$TO$B_Message(s);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);

		String toGid = cmdBody.getT();

		GroupEntity ge = null;
		if (GroupEntity.isWorldChat(toGid)) {
			ge = GroupsProvider.getDefaultWorldChatEntity();
		} else {
			ge = MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().getGroupInfoByGid(toGid);
		}

		// 如果群信息不为空（即收到的gid在我的群列表里存在，否则就属于非正常的异常情况，将忽略之）
		if (ge != null) {
			// 【生成群聊内容信息数据】
			GChatDataHelper.addChatMessageData(context, ge.getG_id(),
					ge.getG_name(), cmdBody, 0, true, true, s);
		} else {
			// 本条群消息将被忽略
			Log.w(TAG, "来自userid=" + fromUid + "的群聊系统MT47指令/通知虽收到，但目标群"
					+ toGid + "并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * The notice is recorded using ge's id and name, which were read before the group is removed
	 * from the provider. This ordering means the record still carries the group's name.
	 */
	public static void processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(
			Context context, String fromUid, String s) {
		MsgBody4Group cmdBody = GMessageHelper
				.parseGroupChatMsg_SERVER$TO$B_Message(s);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);

		String toGid = cmdBody.getT();

		GroupEntity ge = null;
		if (GroupEntity.isWorldChat(toGid)) {
			ge = GroupsProvider.getDefaultWorldChatEntity();
		} else {
			ge = MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().getGroupInfoByGid(toGid);
		}

		// 如果群信息不为空（即收到的gid在我的群列表里存在，否则就属于非正常的异常情况，将忽略之）
		if (ge != null) {
			// 【生成群聊内容信息数据】
			GChatDataHelper.addChatMessageData(context, ge.getG_id(),
					ge.getG_name(), cmdBody, 0, true, true, "");

			// 【将此群信息从群列表里删除】
			MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().remove(ge.getG_id());
		} else {
			// 本条群消息将被忽略
			Log.w(TAG, "来自userid=" + fromUid + "的群聊系统MT48指令/通知虽收到，但目标群"
					+ toGid + "并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * Handled the same way as MT48: the notice is recorded in the group's chat, then the group is
	 * removed from the provider.
	 */
	public static void processMT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER(
			Context context, String fromUid, String s) {
		MsgBody4Group cmdBody = GMessageHelper
				.parseGroupChatMsg_SERVER$TO$B_Message(s);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);

		String toGid = cmdBody.getT();

		GroupEntity ge = null;
		if (GroupEntity.isWorldChat(toGid)) {
			ge = GroupsProvider.getDefaultWorldChatEntity();
		} else {
			ge = MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().getGroupInfoByGid(toGid);
		}

		// 如果群信息不为空（即收到的gid在我的群列表里存在，否则就属于非正常的异常情况，将忽略之）
		if (ge != null) {
			// 【生成群聊内容信息数据】
			GChatDataHelper.addChatMessageData(context, ge.getG_id(),
					ge.getG_name(), cmdBody, 0, true, true, "");

			// 【将此群信息从群列表里删除】
			MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().remove(ge.getG_id());
		} else {
			// 本条群消息将被忽略。
			Log.w(TAG, "来自userid=" + fromUid + "的群聊系统MT49指令/通知虽收到，但目标群"
					+ toGid + "并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * Unlike MT48 and MT49, the group stays in the list. The only extra step is the avatar-cache
	 * reset broadcast for that gid.
	 */
	public static void processMT50_OF_GROUP$SYSCMD_SOMEONE$BE$REMOVED_FROM$SERVER(
			Context context, String fromUid, String s) {
		MsgBody4Group cmdBody = GMessageHelper
				.parseGroupChatMsg_SERVER$TO$B_Message(s);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);

		String toGid = cmdBody.getT();

		GroupEntity ge = null;
		if (GroupEntity.isWorldChat(toGid)) {
			ge = GroupsProvider.getDefaultWorldChatEntity();
		} else {
			ge = MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().getGroupInfoByGid(toGid);
		}

		// 如果群信息不为空（即收到的gid在我的群列表里存在，否则就属于非正常的异常情况，将忽略之）
		if (ge != null) {
			// 【生成群聊内容信息数据】
			GChatDataHelper.addChatMessageData(context, ge.getG_id(),
					ge.getG_name(), cmdBody, 0, true, true, "");

			// 发送广播以重置该群的群头像缓存
			BroadcastToolKits.resetGroupAvatarCache_SEND(context, ge.getG_id());
		} else {
			// 本条群消息将被忽略。
			Log.w(TAG, "来自userid=" + fromUid + "的群聊系统MT50指令/通知虽收到，但目标群"
					+ toGid + "并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * Unlike the other handlers, this one does not check for a world-chat gid; the group is
	 * resolved only through the provider's lookup.
	 */
	public static void processMT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER(
			Context context, String s) {
		CMDBody4GroupNameChangedNotification cmdBody = GMessageHelper
				.parseResponse4GroupSysCMD4GroupNameChanged(s);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);

		String toGid = cmdBody.getGid();

		// 查询群信息
		GroupEntity ge = MyApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().getGroupInfoByGid(toGid);

		// 如果群信息不为空（即收到的gid在我的群列表里存在，否则就属于非正常的异常情况，将忽略之）
		if (ge != null) {
			// 如果此时新群名是有效的，则更新之
			if (!CommonUtils.isStringEmpty(cmdBody.getNnewGroupName(), true))
				ge.setG_name(cmdBody.getNnewGroupName());

			// 【生成群聊内容信息数据】
			String hintTex = cmdBody.getNotificationContent(); // 服务器下发的通知内容
			// The hint text is the server's notification content, stored as it arrives.
			GChatDataHelper.addSystemInfoData(context, ge.getG_id(),
					ge.getG_name(), hintTex, 0, true, true);
		} else {
			// 本条群消息将被忽略
			Log.w(TAG, "来自gid=" + toGid + "的群名被改通知，但ge==null，本条通知将被忽略！！");
		}
	}
}
