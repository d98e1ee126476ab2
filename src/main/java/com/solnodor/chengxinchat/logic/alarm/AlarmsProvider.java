/*
 * Keeps the observable list of chat-page alarm rows in memory and writes it to SharedPreferences
 * after each change. Every add method finds the row by message type and chat partner id through
 * findOrCreate, which first triggers loadDatasOnce. It then updates the row's text, time and
 * unread count, and putToTop reinserts the row by pin state and time, then saves. Rows are stored
 * as Gson JSON under the local user's uid. Because extraObj is transient, save copies it into
 * extraJson, and loading rebuilds it by message type. Loading and saving both do nothing until a
 * local user exists, and the world-channel data in BBSAlarmData is never written by save.
 */
package com.solnodor.chengxinchat.logic.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

/**
 * “聊天”页的提醒（最近会话）数据的提供者：每个聊天对象一行（好友聊天、临时聊天、群聊），
 * 另有合并的加好友请求、被拒绝的提醒和系统行。置顶的行在最前，其余按最新的在前。
 * <p>
 * 提醒数据按本地用户保存在SharedPreferences中（Gson JSON），登录后由 loadDatasOnce 载入。
 * 世界频道的消息不进列表，只进 BBS 提醒（getBBSAlarmData）。
 */
public class AlarmsProvider
{
	private static final String TAG = AlarmsProvider.class.getSimpleName();
	private static final String PREFS_NAME = "alarms";

	private Context context = null;
	/**
	 * Rows in display order. Changes that should reach observers go through alarmsData.add or
	 * remove with notify; silent changes go straight to getDataList().
	 */
	private ArrayListObservable<AlarmMessageDto> alarmsData = new ArrayListObservable<AlarmMessageDto>();
	private BBSAlarmData bbsAlarmData = new BBSAlarmData();
	/**
	 * Set on the first load that finds a local user, and not cleared anywhere in this class.
	 */
	private boolean loaded = false;

	public AlarmsProvider(Context context)
	{
		// Keeps the application context rather than the caller's, so the provider does not hold on
		// to an activity.
		this.context = context.getApplicationContext();
	}

	public ArrayListObservable<AlarmMessageDto> getAlarmsData()
	{
		return alarmsData;
	}

	public BBSAlarmData getBBSAlarmData()
	{
		return bbsAlarmData;
	}

	/** 系统定义的提醒（开发团队、常见问题）不能删除 */
	public static boolean isSystemDefineAlarm(int messageType)
	{
		return messageType == AlarmMessageType.systemDevTeam || messageType == AlarmMessageType.systemQNA;
	}

	/**
	 * 载入本地用户保存的提醒数据，只在第一次调用时载入（尚无本地用户时不载入）。
	 * 该用户第一次使用时，放入两条系统提醒。
	 */
	public void loadDatasOnce()
	{
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// Returning before loaded is set leaves the load pending, so a later call after login
		// still reads the stored rows.
		if(loaded || localUser == null)
			return;
		loaded = true;

		String json = prefs().getString(localUser.getUser_uid(), null);
		ArrayList<AlarmMessageDto> list = null;
		if(json != null)
		{
			// restoreExtraObj rebuilds the transient extraObj from extraJson; idOfExtra and the
			// getters depend on it.
			list = new Gson().fromJson(json, new TypeToken<ArrayList<AlarmMessageDto>>(){}.getType());
			for(AlarmMessageDto dto : list)
				dto.restoreExtraObj();
		}
		else
		{
			list = new ArrayList<AlarmMessageDto>();
			list.add(new AlarmMessageDto(AlarmMessageType.systemDevTeam, context.getString(R.string.alarm_system_dev_team_title)
					, context.getString(R.string.alarm_system_dev_team_msg), null));
			list.add(new AlarmMessageDto(AlarmMessageType.systemQNA, context.getString(R.string.alarm_system_qna_title)
					, context.getString(R.string.alarm_system_qna_msg), null));
		}
		// 载入前已有的（登录后刚收到的）提醒保留在前面
		for(AlarmMessageDto dto : list)
		{
			// Rows added before loading stay first, and stored rows are appended after them
			// unsorted. For system rows and the merged request row, idOfExtra is null, so find
			// matches any row of that type already present and the stored copy is dropped.
			if(find(dto.getMessageType(), dto.idOfExtra()) == null)
				alarmsData.getDataList().add(dto);
		}
		// Writes the merged list back at once, including the two system rows on a user's first
		// use.
		save();
		alarmsData.notifyObservers(null);
	}

	// ------------------------------------------------------------------ 加入提醒

	/** 好友发来的消息 */
	public void addChatMessageAlarm(Context context, RosterElementEntity ree, String showText, int flagNumToAdd)
	{
		AlarmMessageDto dto = findOrCreate(AlarmMessageType.reviceMessage, ree.getUser_uid());
		// update adds flagNumToAdd to the stored count. A time of 0 stamps the row with the
		// current time.
		dto.update(ree.getNickname(), showText, 0, flagNumToAdd, ree);
		putToTop(dto, true);
	}

	/** 新好友添加成功（对方同意了我的请求） */
	public void addChatMsgAlarmForAddSuccess(Context context, RosterElementEntity ree)
	{
		addChatMessageAlarm(context, ree, context.getString(R.string.alarm_new_friend_add_success), 1);
	}

	/**
	 * 加好友请求：所有请求合并为一行，显示最新的请求人。
	 *
	 * @param latestRee 最新的请求人
	 * @param count 请求数
	 * @param notifyObserver 是否通知观察者
	 * @param accumulate true表示在已有的未读数上加count，false表示未读数就是count
	 */
	public void addAddFriendReqMergeAlarm(RosterElementEntity latestRee, int count, boolean notifyObserver, boolean accumulate)
	{
		// A null id makes find match any addFriendRequest row, so all requests share one row.
		AlarmMessageDto dto = findOrCreate(AlarmMessageType.addFriendRequest, null);
		// Zeroing first makes the new count equal to count. For example, with flagNum "3" and
		// count 2, accumulate gives 5, and otherwise the count is 2.
		if(!accumulate)
			dto.flagNum = "0";
		dto.update(latestRee.getNickname(), context.getString(R.string.alarm_add_friend_request_msg), 0, count, latestRee);
		putToTop(dto, notifyObserver);
	}

	/** 我的加好友请求被对方拒绝 */
	public void addAddFriendBeRejectAlarm(RosterElementEntity ree)
	{
		AlarmMessageDto dto = findOrCreate(AlarmMessageType.addFriendBeReject, ree.getUser_uid());
		dto.update(ree.getNickname(), context.getString(R.string.alarm_add_friend_be_reject_msg), 0, 1, ree);
		putToTop(dto, true);
	}

	/**
	 * 临时聊天消息。
	 *
	 * @param tcmd 消息体，其发送者（f）是临时聊天的对方
	 * @param time 消息时间，0表示现在
	 */
	public void addATempChatMsgAlarm(Context context, MsgBody4Guest tcmd, long time, int flagNumToAdd)
	{
		// The temp chat row is keyed by the message body's f field, which idOfExtra also returns
		// for MsgBody4Guest.
		AlarmMessageDto dto = findOrCreate(AlarmMessageType.tempChatMessage, tcmd.getF());
		dto.update(tcmd.getNickName(), ChatDataHelper.parseMessageForShow(context, tcmd.getM(), tcmd.getTy()), time, flagNumToAdd, tcmd);
		putToTop(dto, true);
	}

	/** 我发出了一条临时聊天消息：更新与对方的那一行，未读数不变 */
	public static void addATempChatMsgAlarmForLocal(Context context, int msgType, String uid, String nickName, String msg)
	{
		// Static, so it reaches the shared provider through the application's IM client manager. A
		// flagNumToAdd of 0 leaves the count as it was.
		AlarmsProvider ap = MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider();
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		ap.addATempChatMsgAlarm(context, MsgBody4Guest.constructGuestChatMsgBody(msgType, uid, nickName
				, localUser == null ? null : localUser.getUser_uid(), msg), 0, 0);
	}

	/** 群聊消息（世界频道除外） */
	public void addGroupChatMsgAlarm(Context context, String gid, String gname, String showText, int flagNumToAdd)
	{
		AlarmMessageDto dto = findOrCreate(AlarmMessageType.groupChatMessage, gid);
		// extraObj is the gid string itself, so idOfExtra returns it directly and restoreExtraObj
		// keeps it as a string.
		dto.update(gname, showText, 0, flagNumToAdd, gid);
		putToTop(dto, true);
	}

	// ------------------------------------------------------------------ 未读数

	public int getChatMessageFlagNum(String uid)
	{
		AlarmMessageDto dto = find(AlarmMessageType.reviceMessage, uid);
		// The count is held as a string and parsed here. A missing row counts as 0.
		return dto == null ? 0 : CommonUtils.getIntValue(dto.getFlagNum());
	}

	/** @return 与该好友的提醒行的位置，没有时返回-1 */
	public int getChatMessageIndex(String uid)
	{
		return alarmsData.getDataList().indexOf(find(AlarmMessageType.reviceMessage, uid));
	}

	public void resetChatMessageFlagNum(String uid)
	{
		resetFlagNum(find(AlarmMessageType.reviceMessage, uid));
	}

	public void resetTempChatMessageFlagNum(String uid)
	{
		resetFlagNum(find(AlarmMessageType.tempChatMessage, uid));
	}

	public void resetGroupChatMessageFlagNum(String gid)
	{
		resetFlagNum(find(AlarmMessageType.groupChatMessage, gid));
	}

	private void resetFlagNum(AlarmMessageDto dto)
	{
		// Skips the save and the notify when the count is already zero or there is no row.
		if(dto != null && CommonUtils.getIntValue(dto.getFlagNum()) != 0)
			setupReadOrUnread(context, dto, true);
	}

	/**
	 * 设为已读（未读数清零）或未读（未读数至少为1）。
	 */
	public void setupReadOrUnread(Context context, AlarmMessageDto dto, boolean read)
	{
		// Marking a row unread keeps a positive count and raises 0 or a negative count to 1. For
		// example, "3" stays "3" and "0" becomes "1".
		if(read)
			dto.flagNum = "0";
		else if(CommonUtils.getIntValue(dto.getFlagNum()) <= 0)
			dto.flagNum = "1";
		save();
		alarmsData.notifyObservers(null);
	}

	/** 置顶或取消置顶 */
	public void setAlwaysTop(Context context, boolean alwaysTop, AlarmMessageDto dto)
	{
		dto.alwaysTop = alwaysTop;
		// putToTop moves a pinned row to index 0. An unpinned row goes back among the other
		// unpinned rows by its time.
		putToTop(dto, true);
	}

	// ------------------------------------------------------------------ 删除

	public void removeAlarm(Context context, int index, boolean notifyObserver)
	{
		removeAlarm(context, index, notifyObserver, false, true);
	}

	/**
	 * 删除一行提醒。
	 *
	 * @param index 行的位置，-1时什么也不做
	 * @param notifyObserver 是否通知观察者
	 * @param clearChatMessages 是否一并清除与该聊天对象（好友、临时聊天对象或群）的聊天消息
	 * @param save 是否立即保存
	 */
	public void removeAlarm(Context context, int index, boolean notifyObserver, boolean clearChatMessages, boolean save)
	{
		// An index outside the list, including -1, is logged and ignored.
		if(index < 0 || index >= alarmsData.getDataList().size())
		{
			Log.w(TAG, "要删除的提醒不存在，index=" + index);
			return;
		}

		AlarmMessageDto dto = alarmsData.remove(index, notifyObserver);
		// Clears the in-memory message list held for that partner. Rows with no id, such as system
		// rows and the merged request row, never clear any messages.
		if(clearChatMessages && dto.idOfExtra() != null)
		{
			if(dto.getMessageType() == AlarmMessageType.groupChatMessage)
				MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().getMessages(context, dto.idOfExtra()).clear();
			else if(dto.getMessageType() == AlarmMessageType.reviceMessage || dto.getMessageType() == AlarmMessageType.tempChatMessage)
				MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getMessages(context, dto.idOfExtra()).clear();
		}
		// Passing save false lets a caller remove several rows and write the list once.
		if(save)
			save();
	}

	// ------------------------------------------------------------------ 内部

	private AlarmMessageDto find(int messageType, String id)
	{
		for(AlarmMessageDto dto : alarmsData.getDataList())
		{
			// A null id matches the first row of the type whatever its extra holds.
			if(dto.getMessageType() == messageType && (id == null || id.equals(dto.idOfExtra())))
				return dto;
		}
		return null;
	}

	private AlarmMessageDto findOrCreate(int messageType, String id)
	{
		loadDatasOnce();
		AlarmMessageDto dto = find(messageType, id);
		// A new row is not in the list yet; putToTop inserts it. Its date is its creation time
		// until update sets it.
		return dto != null ? dto : new AlarmMessageDto(messageType, null, null, null);
	}

	/** 把该行移到最前（非置顶的行在所有置顶的行之后，按时间排在更新的行之后），保存并通知观察者 */
	private void putToTop(AlarmMessageDto dto, boolean notifyObserver)
	{
		int oldIndex = alarmsData.getDataList().indexOf(dto);
		// Removing the row silently makes the reinsert the only change observers are told about.
		if(oldIndex != -1)
			alarmsData.remove(oldIndex, false);

		int index = 0;
		if(!dto.isAlwaysTop())
		{
			// Example with the list [pinned A, B date 100, C date 50] and an unpinned row of date
			// 80: the loop skips A as pinned, skips B as newer, and stops at C, so the row lands
			// at index 2. A pinned row goes to index 0, ahead of the other pinned rows.
			while(index < alarmsData.getDataList().size() && (alarmsData.get(index).isAlwaysTop() || alarmsData.get(index).date > dto.date))
				index++;
		}
		if(notifyObserver)
			alarmsData.add(index, dto);
		else
			alarmsData.getDataList().add(index, dto);
		save();
	}

	private SharedPreferences prefs()
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void save()
	{
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUser == null)
			return;
		// Must run before toJson: extraObj is transient and Gson skips it, so only extraJson
		// carries the partner data to storage.
		for(AlarmMessageDto dto : alarmsData.getDataList())
			dto.storeExtraObj();
		prefs().edit().putString(localUser.getUser_uid(), new Gson().toJson(alarmsData.getDataList())).apply();
	}

	/**
	 * 一行提醒。extraObj 按类型为：1、2、4 对方的RosterElementEntity，8 临时聊天消息体MsgBody4Guest，
	 * 9 群id；世界频道的BBS提醒为发送者的uid。
	 */
	public static class AlarmMessageDto
	{
		private int messageType;
		private long date;
		private String title;
		private String msgContent;
		private String flagNum = "0";
		private boolean alwaysTop = false;
		/**
		 * Transient, so Gson leaves it out of the stored JSON; extraJson stands in for it.
		 */
		private transient Object extraObj;
		/** extraObj 保存时的JSON（String型时为其本身） */
		private String extraJson;

		public AlarmMessageDto(int messageType, String title, String msgContent, Object extraObj)
		{
			this.messageType = messageType;
			this.title = title;
			this.msgContent = msgContent;
			this.extraObj = extraObj;
			this.date = System.currentTimeMillis();
		}

		private void update(String title, String msgContent, long time, int flagNumToAdd, Object extraObj)
		{
			this.title = title;
			this.msgContent = msgContent;
			this.date = (time <= 0 ? System.currentTimeMillis() : time);
			// The count is a string, parsed, added to and stored back. For example, "2" with
			// flagNumToAdd 1 becomes "3".
			this.flagNum = String.valueOf(CommonUtils.getIntValue(flagNum) + flagNumToAdd);
			this.extraObj = extraObj;
		}

		/** 该行所对应的聊天对象的id（uid或gid），没有时为null */
		private String idOfExtra()
		{
			if(extraObj instanceof String)
				return (String) extraObj;
			if(extraObj instanceof MsgBody4Guest)
				return ((MsgBody4Guest) extraObj).getF();
			// The merged request row returns null even though it holds the latest requester's
			// entity, because that entity does not identify the row.
			if(extraObj instanceof RosterElementEntity && messageType != AlarmMessageType.addFriendRequest)
				return ((RosterElementEntity) extraObj).getUser_uid();
			return null;
		}

		private void storeExtraObj()
		{
			// Strings are stored as they are and objects as JSON; null stays null.
			extraJson = (extraObj == null || extraObj instanceof String) ? (String) extraObj : new Gson().toJson(extraObj);
		}

		private void restoreExtraObj()
		{
			// The message type decides the class to rebuild. Temp chat rows give MsgBody4Guest,
			// group rows keep the string gid, and all other types give RosterElementEntity.
			if(extraJson == null)
				extraObj = null;
			else if(messageType == AlarmMessageType.tempChatMessage)
				extraObj = new Gson().fromJson(extraJson, MsgBody4Guest.class);
			else if(messageType == AlarmMessageType.groupChatMessage)
				extraObj = extraJson;
			else
				extraObj = new Gson().fromJson(extraJson, RosterElementEntity.class);
		}

		public int getMessageType()
		{
			return messageType;
		}

		public String getTitle()
		{
			return title;
		}

		public String getMsgContent()
		{
			return msgContent;
		}

		public String getDateHuman()
		{
			return OfflineMsgDTO.getTimeStringAutoShort2(new Date(date), false);
		}

		public String getFlagNum()
		{
			return flagNum;
		}

		public boolean isAlwaysTop()
		{
			return alwaysTop;
		}

		public Object getExtraObj()
		{
			return extraObj;
		}

		/**
		 * 该行的对方用户（列表按其uid取备注名，没有时显示标题）：好友消息、加好友请求、被拒绝的行为其用户信息，
		 * 临时聊天为发送者，系统行为以标题为昵称的系统用户；群聊的行为null
		 */
		public RosterElementEntity getExtraObj_for_reviceMessage()
		{
			// An entity is returned as it is, and group rows give null. Other rows, such as temp
			// chat rows, get a new entity whose uid comes from idOfExtra and whose nickname is the
			// row title; system rows hold no extra, so that uid is null.
			if(extraObj instanceof RosterElementEntity || messageType == AlarmMessageType.groupChatMessage)
				return extraObj instanceof RosterElementEntity ? (RosterElementEntity) extraObj : null;
			RosterElementEntity sender = new RosterElementEntity();
			sender.setUser_uid(idOfExtra());
			sender.setNickname(title);
			return sender;
		}

		public RosterElementEntity getExtraObj_for_addFriendBeReject()
		{
			return getExtraObj_for_reviceMessage();
		}

		public MsgBody4Guest getExtraObj_for_tempChatMessage()
		{
			return extraObj instanceof MsgBody4Guest ? (MsgBody4Guest) extraObj : null;
		}

		/** 群id（群聊的行），其它行为null */
		public String getExtraObj_for_groupChatMessage()
		{
			return messageType == AlarmMessageType.groupChatMessage ? (String) extraObj : null;
		}
	}

	/**
	 * 世界频道的提醒：只保存最新的一条消息及未读数，收到消息时通知观察者（参数为该提醒）。
	 */
	public static class BBSAlarmData
	{
		private AlarmMessageDto data = null;
		private Observer observer = null;

		public void setObserver(Observer observer)
		{
			this.observer = observer;
		}

		/**
		 * 世界频道收到一条消息。
		 *
		 * @param senderUid 发送者uid
		 * @param senderNickName 发送者昵称
		 */
		public void addMessage(String senderUid, String senderNickName, String showText, int flagNumToAdd)
		{
			if(data == null)
				data = new AlarmMessageDto(AlarmMessageType.groupChatMessage, null, null, null);
			data.update(senderNickName, showText, 0, flagNumToAdd, senderUid);
			if(observer != null)
				observer.update(null, data);
		}

		/** 世界频道已读：未读数清零并通知观察者 */
		public void resetFlagNum()
		{
			if(data != null)
				data.flagNum = "0";
			// The observer is told even before any message has arrived, in which case it receives
			// null.
			if(observer != null)
				observer.update(null, data);
		}
	}
}
