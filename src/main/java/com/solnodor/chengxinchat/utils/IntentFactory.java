/*
 * Builds the Intents that open the app's screens and reads their extras back. A create method
 * stores values under fixed extra names, and the matching parse method returns them as a list in a
 * fixed order, so each pair must change together. Some creators target other apps or use the
 * target activity's own constants and have no parse method.
 */
package com.solnodor.chengxinchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.logic.CommonWebActivity;
import com.solnodor.chengxinchat.logic.chat_friend.FriendChattingActivity;
import com.solnodor.chengxinchat.logic.chat_friend.vv.VideoActivityNew;
import com.solnodor.chengxinchat.logic.chat_group.GroupChattingActivity;
import com.solnodor.chengxinchat.logic.chat_group.GroupInfoActivity;
import com.solnodor.chengxinchat.logic.chat_guest.TempChattingActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.solnodor.chengxinchat.logic.launch.LoginActivity;
import com.solnodor.chengxinchat.logic.launch.PortalActivity;
import com.solnodor.chengxinchat.logic.sns_friend.FriendInfoActivity;
import com.solnodor.chengxinchat.logic.sns_friend.VerificationRemindersActivity;
import com.solnodor.chengxinchat.logic.yaoyue.Help;

import java.util.ArrayList;

import standin.ShortVideoRecordActivity;

/**
 * 本应用各界面的Intent构造（create*）及其数据解析（parse*）。
 * 每对create/parse使用相同的extra名称，parse时缺失的extra取非null的默认值。
 */
public class IntentFactory
{
	public static Intent createLoginIntent(Context context)
	{
		return new Intent(context, LoginActivity.class);
	}

	public static Intent createPortalIntent(Context context)
	{
		return new Intent(context, PortalActivity.class);
	}

	/**
	 * 打开与好友的聊天界面。
	 */
	public static Intent createChatIntent(Context context, String friendUid)
	{
		// A normal chat opening is the same as not being called, with a call time of 0.
		return createChatIntent(context, friendUid, false, 0);
	}

	/**
	 * 打开与好友的聊天界面，beCalled为true时表示是从好友的实时语音请求（通知）进入的，
	 * callTime为该请求的时间（毫秒）。
	 */
	public static Intent createChatIntent(Context context, String friendUid, boolean beCalled, long callTime)
	{
		Intent intent = new Intent(context, FriendChattingActivity.class);
		intent.putExtra("friendUid", friendUid);
		intent.putExtra("beCalled", beCalled);
		// callTime is a long parameter, so it is stored as a long extra that getLongExtra in
		// parseChatIntent can read.
		intent.putExtra("callTime", callTime);
		return intent;
	}

	/**
	 * @return [0] String 好友uid，[1] Boolean 是否被实时语音呼叫，[2] Long 呼叫时间
	 */
	public static ArrayList parseChatIntent(Intent intent)
	{
		ArrayList<Object> datas = new ArrayList<Object>();
		// Index 0 is null when "friendUid" is missing, while beCalled defaults to false and
		// callTime to 0.
		datas.add(intent.getStringExtra("friendUid"));
		datas.add(intent.getBooleanExtra("beCalled", false));
		datas.add(intent.getLongExtra("callTime", 0));
		return datas;
	}

	public static Intent createTempChatIntent(Context context, String uid, String nickName)
	{
		Intent intent = new Intent(context, TempChattingActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("nickName", nickName);
		return intent;
	}

	/**
	 * @return [0] String 对方uid，[1] String 对方昵称，[2] Integer 最大好友数（未给出时为0）
	 */
	public static ArrayList<Object> parseTempChatIntent(Intent intent)
	{
		ArrayList<Object> datas = new ArrayList<Object>();
		datas.add(intent.getStringExtra("uid"));
		datas.add(intent.getStringExtra("nickName"));
		datas.add(intent.getIntExtra("maxFriend", 0));
		return datas;
	}

	public static Intent createGroupChatIntent(Context context, String gid, String gname)
	{
		Intent intent = new Intent(context, GroupChattingActivity.class);
		intent.putExtra("gid", gid);
		intent.putExtra("gname", gname);
		return intent;
	}

	/**
	 * @return [0] 群id，[1] 群名称
	 */
	public static ArrayList<String> parseBBSChatIntent(Intent intent)
	{
		// Reads the "gid" and "gname" extras that createGroupChatIntent writes, in that order.
		ArrayList<String> datas = new ArrayList<String>();
		datas.add(intent.getStringExtra("gid"));
		datas.add(intent.getStringExtra("gname"));
		return datas;
	}

	public static Intent createFriendInfoIntent(Context context, RosterElementEntity friendInfo)
	{
		Intent intent = new Intent(context, FriendInfoActivity.class);
		// parseFriendInfoIntent reads this back with getSerializableExtra and returns null at
		// index 0 when the extra is absent.
		intent.putExtra("friendInfo", friendInfo);
		return intent;
	}

	/**
	 * @return [0] RosterElementEntity 用户信息
	 */
	public static ArrayList parseFriendInfoIntent(Intent intent)
	{
		ArrayList<Object> datas = new ArrayList<Object>();
		datas.add(intent.getSerializableExtra("friendInfo"));
		return datas;
	}

	public static Intent createGroupInfoIntent(Activity activity, GroupEntity groupInfo)
	{
		Intent intent = new Intent(activity, GroupInfoActivity.class);
		// Read back by parseGroupInfoIntent with getSerializableExtra; index 0 is null if the
		// extra is missing.
		intent.putExtra("groupInfo", groupInfo);
		return intent;
	}

	/**
	 * @return [0] GroupEntity 群信息
	 */
	public static ArrayList parseGroupInfoIntent(Intent intent)
	{
		ArrayList<Object> datas = new ArrayList<Object>();
		datas.add(intent.getSerializableExtra("groupInfo"));
		return datas;
	}

	/**
	 * 好友验证提醒（加好友请求列表）界面。
	 */
	public static Intent createVerificationRemindersActivityIntent(Context context)
	{
		return new Intent(context, VerificationRemindersActivity.class);
	}

	/**
	 * 帮助界面：本应用只有一个帮助页，helpIndex和fromAlarm不改变打开的内容。
	 */
	public static Intent createHelpActivityIntent(Context context, int helpIndex, boolean fromAlarm)
	{
		return new Intent(context, Help.class);
	}

	/**
	 * 用通用网页界面打开url。
	 */
	public static Intent createCommonWebActivityIntent(Context context, String url)
	{
		Intent intent = new Intent(context, CommonWebActivity.class);
		// The address goes under the "url" extra, the only value passed.
		intent.putExtra("url", url);
		return intent;
	}

	/**
	 * 通过邮件邀请尚未注册的朋友（交给系统的邮件应用）。
	 */
	public static Intent createInviteFriendIntent(Activity activity, String mail)
	{
		// ACTION_SENDTO with a mailto: URI lets only mail apps respond, with the address as
		// recipient and the fixed subject and body prefilled.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
		intent.putExtra(Intent.EXTRA_SUBJECT, "邀请你加入乘信");
		intent.putExtra(Intent.EXTRA_TEXT, "我正在用乘信聊天和约行程，快来加我吧！");
		return intent;
	}

	/**
	 * 向好友发起视频聊天。
	 */
	public static Intent createVideoCallOutIntent(Context context, String friendUid)
	{
		Intent intent = new Intent(context, VideoActivityNew.class);
		// The extra names come from VideoActivityNew's own constants. EXTRA_AS_CALLER set to true
		// marks this side as the one placing the call.
		intent.putExtra(VideoActivityNew.EXTRA_FRIEND_UID, friendUid);
		intent.putExtra(VideoActivityNew.EXTRA_AS_CALLER, true);
		return intent;
	}

	/**
	 * 查看（及下载）大文件。
	 */
	public static Intent createBigFileViewerIntent(Activity activity, String fileName, String fileDir
			, String fileMd5, long fileLength, boolean canDownload)
	{
		Intent intent = new Intent(activity, BigFileViewerActivity.class);
		// fileLength goes in as a long and canDownload as a boolean, so readers must use
		// getLongExtra and getBooleanExtra with these names.
		intent.putExtra("fileName", fileName);
		intent.putExtra("fileDir", fileDir);
		intent.putExtra("fileMd5", fileMd5);
		intent.putExtra("fileLength", fileLength);
		intent.putExtra("canDownload", canDownload);
		return intent;
	}

	/**
	 * 录制短视频（结果在onActivityResult中返回）。
	 */
	public static Intent createShortVideoRecordActivityIntent(Activity activity)
	{
		// The result arrives only if the activity is started with startActivityForResult.
		return new Intent(activity, ShortVideoRecordActivity.class);
	}
}
