/*
 * Holds one offline chat message as a plain bean of sender, receiver, group and content fields,
 * plus static helpers that turn millisecond timestamps into display strings in the JVM's default
 * time zone. getHistoryTime2ForDefaultTimeZone passes the stored timestamp string to
 * convertTimestampToDefaultTimeZone, which parses it with getDateTime and formats it with
 * getTimeString. The two getTimeStringAutoShort variants compare a date with the current clock and
 * choose either a relative label or a formatted date. Each helper catches its own exceptions and
 * falls back to an empty string.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import com.eva.epc.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 离线消息实体。
 */
public class OfflineMsgDTO
{
	protected String chat_type;
	protected String user_uid;
	protected String nickName = null;
	protected String friend_user_uid;
	protected int msg_type;
	protected String msg_content;
	/**
	 * Millisecond epoch timestamp kept as a string; it is parsed only when a formatted time is
	 * requested, not when it is set.
	 */
	protected String history_time2;
	protected String group_id;
	protected String group_name;
	protected String msg_content2;

	public String getUser_uid() {
		return user_uid;
	}
	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getFriend_user_uid() {
		return friend_user_uid;
	}
	public void setFriend_user_uid(String friend_user_uid) {
		this.friend_user_uid = friend_user_uid;
	}
	public int getMsg_type() {
		return msg_type;
	}
	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}
	public String getMsg_content() {
		return msg_content;
	}
	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}
	public String getHistory_time2()
	{
		return history_time2;
	}
	public void setHistory_time2(String history_time2)
	{
		this.history_time2 = history_time2;
	}

	/**
	 * Example: a history_time2 falling at 14:07 on 5 March local time yields "03-05 14:07", and a
	 * null field yields "" without any parsing.
	 */
	public String getHistoryTime2ForDefaultTimeZone()
	{
		return convertTimestampToDefaultTimeZone(this.history_time2, "MM-dd HH:mm");
	}
	public String getChat_type() {
		return chat_type;
	}
	public void setChat_type(String chat_type) {
		this.chat_type = chat_type;
	}
	public String getGroup_id()
	{
		return group_id;
	}
	public void setGroup_id(String group_id)
	{
		this.group_id = group_id;
	}
	public String getGroup_name() {
		return group_name;
	}
	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}
	public String getMsg_content2() {
		return msg_content2;
	}
	public void setMsg_content2(String msg_content2) {
		this.msg_content2 = msg_content2;
	}

	@Override
	public String toString()
	{
		return "OfflineMsgDTO[chat_type="+chat_type+", msg_type"+msg_type+", user_uid="+user_uid+", nickName="+nickName+", friend_user_uid="+friend_user_uid+", msg_content="+msg_content+", history_time2="+history_time2+", group_id="+group_id+", group_name="+group_name+", msg_content2="+msg_content2+"]";
	}

	/**
	 * 将时间戳字符串转为本地时区的时间字符串。
	 * 
	 * @param timestampWithGMT 时间戳字符串
	 * @param timePattern 格式化用的pattern
	 * @return 本地时区的时间字符串，参数为null时返回""
	 * @see SimpleDateFormat
	 */
	public static String convertTimestampToDefaultTimeZone(String timestampWithGMT, String timePattern)
	{
		// Starts as "" so a null input is returned directly instead of reaching the parser.
		String dateTimeStrForDefaultZone = "";
		if(timestampWithGMT != null)
		{
			dateTimeStrForDefaultZone = getTimeString(getDateTime(timestampWithGMT), timePattern);
		}
		return dateTimeStrForDefaultZone;
	}

	/**
	 * 获得本地时区的日期及时间字符串。
	 * 
	 * @param dt 日期
	 * @param pattern @see {@link SimpleDateFormat}
	 * @return 失败返回""，否则返回对应的日期及时间。
	 */
	public static String getTimeString(Date dt, String pattern)
	{
		// Stays "" if building the formatter (for example with an invalid pattern) or formatting
		// throws, because the catch block is empty.
		String re = "";
		try
		{
			// Built on every call rather than cached, with the zone set explicitly to the default.
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setTimeZone(TimeZone.getDefault());  // 本地时区
			re = sdf.format(dt);
		}
		catch (Exception error)
		{}
		return re;
	}

	/**
	 * 返回时间戳字符串对应的日期及时间。
	 * 
	 * @param timestampWithGMT 时间戳字符串
	 * @return 对应的日期及时间
	 */
	public static Date getDateTime(String timestampWithGMT)
	{
		// The string-to-long step is delegated to CommonUtils.getLongValue, and the result is read
		// as milliseconds since the epoch.
		return getDateTime(CommonUtils.getLongValue(timestampWithGMT));
	}

	/**
	 * 返回时间戳对应的日期及时间。
	 * 
	 * @param timestampWithGMT 时间戳（毫秒）
	 * @return 对应的日期及时间
	 */
	public static Date getDateTime(long timestampWithGMT)
	{
		Date date = new Date(timestampWithGMT);// 从long型参数数据转换为date型数据

		return date;
	}

	/**
	 * 将日期转换为自适应的简短日期字串（以本地时区为准）。
	 * 
	 * @param srcDate 原始日期，不能为null
	 * @return 转换后的字符串，出错时返回""
	 */
	public static String getTimeStringAutoShort(Date srcDate)
	{
		String ret = "";
		try
		{
			// 当前时间
			GregorianCalendar gcCurrent = new GregorianCalendar();
			// Both calendars use the default time zone, the same zone getTimeString formats in, so
			// day comparisons match the printed time.
			gcCurrent.setTime(new Date());
			int currentYear = gcCurrent.get(Calendar.YEAR);// 当前年
			int currentMonth = gcCurrent.get(Calendar.MONTH);// 当前月
			int currentDay = gcCurrent.get(Calendar.DAY_OF_MONTH);// 当前日
			// 传入的时间srcDate
			GregorianCalendar gcSrc = new GregorianCalendar();
			gcSrc.setTime(srcDate);
			int srcYear = gcSrc.get(Calendar.YEAR);// 原始数据中的年
			int srcMonth = gcSrc.get(Calendar.MONTH);// 原始数据中的月
			// Same-year dates on today's month and day show "刚刚" when less than one minute old and
			// "HH:mm" otherwise. Other same-year dates use whole hours of delta: 30.5 hours
			// truncates to 30 and gives "昨天", while a message from 23:00 read at 08:00 the next
			// day (9 hours) gives "M/d". Hour values of exactly 24 or 48 also give "M/d". A date
			// later than now has a negative delta, so on the same day it counts as under a minute.
			int srcDay = gcSrc.get(Calendar.DAY_OF_MONTH);// 原始数据中的日

			// 如果是当年内
			if(currentYear == srcYear)
			{
				// 当前时间戳
				long currentTimestamp = gcCurrent.getTimeInMillis();
				// 原始数据中时间戳
				long srcTimestamp = gcSrc.getTimeInMillis();
				// 两个时间的差
				long delta = currentTimestamp - srcTimestamp;

				// 如果传入日期天数与当前日期相同
				if (currentMonth == srcMonth && currentDay == srcDay)
				{
					// 相差1分钟前，均显示为：刚刚
					if(delta < 1000*60)
						ret = "刚刚";
					// 否则显示为：时:分
					else
						ret = getTimeString(srcDate, "HH:mm");
				}
				else
				{
					// 超过24小时后到48小时内，为：昨天
					if((delta / 3600000) > 24 && (delta / 3600000) < 48)
						ret = "昨天";
					// 超过48小时后到72小时内，为：前天
					else if ((delta / 3600000) > 48 && (delta / 3600000) < 72)
						ret = "前天";
					// 其余显示为：月/日
					else
						ret = getTimeString(srcDate, "M/d");
				}
			}
			// 其它年，要以"年/月/日 时:分"格式显示
			else
			{
				// Any date outside the current year skips the relative labels and gets the
				// absolute "yy/M/d HH:mm" form.
				ret = getTimeString(srcDate, "yy/M/d HH:mm");
			}
		}
		catch (Exception error)
		{
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错："+error.getMessage()+" 【NO】");
		}
		return ret;
	}

	/**
	 * 将日期转换为自适应的简短日期字串（以本地时区为准）。
	 * 
	 * @param srcDate 原始日期，不能为null
	 * @param mustIncludeTime true表示包含时间显示，否则不包含
	 * @return 转换后的字符串，出错时返回""
	 */
	public static String getTimeStringAutoShort2(Date srcDate, boolean mustIncludeTime)
	{
		String ret = "";
		try
		{
			// 当前时间
			GregorianCalendar gcCurrent = new GregorianCalendar();
			gcCurrent.setTime(new Date());
			// 当前年
			int currentYear = gcCurrent.get(Calendar.YEAR);
			// 当前月
			int currentMonth = gcCurrent.get(Calendar.MONTH) + 1;
			// 当前日
			int currentDay = gcCurrent.get(Calendar.DAY_OF_MONTH);

			// 传入的时间srcDate
			GregorianCalendar gcSrc = new GregorianCalendar();
			// Months on both sides, and in the yesterday checks below, are shifted to the 1-12
			// range, so all comparisons use one scale.
			gcSrc.setTime(srcDate);
			// 原始数据中的年
			int srcYear = gcSrc.get(Calendar.YEAR);
			// 原始数据中的月
			int srcMonth = gcSrc.get(Calendar.MONTH) + 1;
			// 原始数据中的日
			int srcDay = gcSrc.get(Calendar.DAY_OF_MONTH);

			// 附加的时间部分显示
			String timeExtraStr = mustIncludeTime?(" "+getTimeString(srcDate, "HH:mm")):"";

			// 如果是当年内
			if(currentYear == srcYear)
			{
				// 当前时间戳
				long currentTimestamp = gcCurrent.getTimeInMillis();
				// 原始数据中时间戳
				long srcTimestamp = gcSrc.getTimeInMillis();
				// 两个时间的差
				long delta = currentTimestamp - srcTimestamp;

				// 如果传入日期天数与当前日期相同，则显示为：时：分
				if (currentMonth == srcMonth && currentDay == srcDay)
				{
					// 相差1分钟前，均显示为：刚刚
					if(delta < 1000*60)
						ret = "刚刚";
					else
						ret = getTimeString(srcDate, "HH:mm");
				}
				// 非当天则日期要以绝对形式显示
				else
				{
					// 昨天
					GregorianCalendar gcYesterday = new GregorianCalendar();
					// These calendars start at the current time, so stepping back whole days gives
					// the calendar dates of yesterday and the day before, however many hours have
					// passed today.
					gcYesterday.add(Calendar.DATE, -1);
					// 前天
					GregorianCalendar gcBeforeYesterday = new GregorianCalendar();
					gcBeforeYesterday.add(Calendar.DATE, -2);

					// 按日历日期判断是否为昨天，显示为：昨天 *:*
					if(srcMonth == (gcYesterday.get(Calendar.MONTH)+1) && srcDay == gcYesterday.get(Calendar.DAY_OF_MONTH))
					{
						// Matched by month and day only, so a message sent at 23:50 yesterday and
						// read at 00:10 today shows "昨天" even though only 20 minutes apart.
						ret = ("昨天"+timeExtraStr);
					}
					// 按日历日期判断是否为前天，显示为：前天 *:*
					else if(srcMonth == (gcBeforeYesterday.get(Calendar.MONTH)+1) && srcDay == gcBeforeYesterday.get(Calendar.DAY_OF_MONTH))
					{
						ret = ("前天"+timeExtraStr);
					}
					else
					{
						// 时间在一周内的（过去的24*7小时内），均显示为：星期一 0:00等
						if(delta/3600000 < 24*7)
						{
							// Reached for other same-year dates: five days back gives 120 hours of
							// delta, below 168, so the weekday name is shown. Beyond 168 hours the
							// full "yyyy/M/d" date is used.
							String[] weekday = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
							// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so subtracting 1
							// indexes this array, which starts at 星期日.
							String weedayDesc = weekday[gcSrc.get(Calendar.DAY_OF_WEEK)-1];
							ret = weedayDesc+timeExtraStr;
						}
						// 已经过去一周的，则显示为完整日期
						else
						{
							ret = getTimeString(srcDate, "yyyy/M/d")+timeExtraStr;
						}
					}
				}
			}
			// 其它年，要以"年/月/日"格式显示
			else
			{
				ret = (getTimeString(srcDate, "yyyy/M/d")+timeExtraStr);
			}
		}
		catch (Exception error)
		{
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错："+error.getMessage()+" 【NO】");
		}
		return ret;
	}
}
