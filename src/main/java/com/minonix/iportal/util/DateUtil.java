/*
 * Formats and compares epoch-millisecond timestamps for display, using the device's default time
 * zone and locale through Calendar and SimpleDateFormat. The relative labels compare local
 * midnights from dayStart, so calendar days decide today, yesterday and weekday, not 24-hour
 * spans. The isIn* checks compare raw millisecond distances instead. isValidTimeStamp reads a
 * cached code's timestamp through SettingManager.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.app.MicroApp;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	private static final String FULL = "yyyy-MM-dd HH:mm:ss";
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String convertDateToString(Date date) {
		return format(FULL, date);
	}

	public static Date convertLongToDate(long time) {
		return new Date(time);
	}

	public static String convertLongToDateString(long time) {
		return format("yyyy-MM-dd HH:mm", new Date(time));
	}

	public static String convertLongToDateStringDd(long time) {
		return format("yyyy-MM-dd", new Date(time));
	}

	/**
	 * 上次刷新时间，如"刚刚","5分钟前","今天 08:30"
	 */
	public static String getDateStr(String dateStr) {
		try {
			// Input must match yyyy-MM-dd HH:mm:ss; text that fails to parse is returned
			// unchanged.
			return getDateStr(new SimpleDateFormat(FULL).parse(dateStr).getTime());
		} catch (ParseException e) {
			return dateStr;
		}
	}

	public static String getDateStr(long time) {
		long now = System.currentTimeMillis();
		long diff = now - time;
		// Non-positive times get the never label, and this is checked before diff so that 0 is not
		// shown as a huge age. A future time gives a negative diff and reads as just now. Five
		// minutes 59 seconds ago gives 5 through integer division.
		if (time <= 0) {
			return "从未";
		} else if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < 60 * MINUTE) {
			return diff / MINUTE + "分钟前";
		}
		return dayLabel(time, now, format("HH:mm", new Date(time)));
	}

	private static String dayLabel(long time, long now, String hm) {
		// This is the difference of local midnights in milliseconds: 0 means the same calendar
		// day, DAY means the previous one, and any other value falls through to a date.
		long days = dayStart(now) - dayStart(time);
		if (days == 0) {
			return "今天 " + hm;
		} else if (days == DAY) {
			return "昨天 " + hm;
		} else if (isSameYear(time, now)) {
			return format("MM-dd ", new Date(time)) + hm;
		}
		return format("yyyy-MM-dd ", new Date(time)) + hm;
	}

	/**
	 * 聊天界面的时间：今天只显示时分
	 */
	public static String getDateStr2(Date date) {
		long time = date.getTime();
		long now = System.currentTimeMillis();
		String hm = format("HH:mm", date);
		// The same local day shows only HH:mm; otherwise dayLabel adds a yesterday or date prefix.
		return dayStart(now) == dayStart(time) ? hm : dayLabel(time, now, hm);
	}

	/**
	 * 会话列表的时间：今天为时分，昨天为"昨天"，一周内为星期，更早为日期
	 */
	public static String getDateStr3(long time) {
		long now = System.currentTimeMillis();
		// Whole days between local midnights; 0 or negative (today or a future time) shows the
		// time of day.
		long days = (dayStart(now) - dayStart(time)) / DAY;
		if (days <= 0) {
			return format("HH:mm", new Date(time));
		} else if (days == 1) {
			return "昨天";
		} else if (days < 7) {
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
			// Sunday-first array.
			return new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" }[calendar(time)
					.get(Calendar.DAY_OF_WEEK) - 1];
		} else if (isSameYear(time, now)) {
			return format("MM-dd", new Date(time));
		}
		return format("yyyy-MM-dd", new Date(time));
	}

	/**
	 * 文件列表的日期：今天、昨天或日期
	 */
	public static String dataUtil(long time, long now) {
		long days = (dayStart(now) - dayStart(time)) / DAY;
		if (days <= 0) {
			return "今天";
		} else if (days == 1) {
			return "昨天";
		}
		return format("yyyy-MM-dd", new Date(time));
	}

	/**
	 * 相册按天分组
	 */
	public static long getSubTime(long time) {
		return dayStart(time);
	}

	/**
	 * A numeric string is read as epoch milliseconds, otherwise as yyyy-MM-dd HH:mm:ss; anything
	 * else yields 0.
	 */
	public static long getSubTime(String time) {
		try {
			return dayStart(Long.parseLong(time));
		} catch (NumberFormatException e) {
			try {
				return dayStart(new SimpleDateFormat(FULL).parse(time).getTime());
			} catch (ParseException e1) {
				return 0;
			}
		}
	}

	public static boolean isInTenMinutes(long time) {
		return isInMinutes(time, System.currentTimeMillis(), 10);
	}

	public static boolean isInTwentyMinutes(long time) {
		return isInMinutes(time, System.currentTimeMillis(), 20);
	}

	public static boolean isInFifteenMinutes(long little, long big) {
		return isInMinutes(little, big, 15);
	}

	public static boolean isInMinutes(long little, long big, int minutes) {
		// minutes * MINUTE is computed as a long, so large counts do not overflow int; the bound
		// is exclusive.
		return Math.abs(big - little) < minutes * MINUTE;
	}

	public static boolean isInSeconds(long little, long big, int seconds) {
		return Math.abs(big - little) < seconds * 1000L;
	}

	public static boolean isInOneDay(long little, long big) {
		return Math.abs(big - little) < DAY;
	}

	public static boolean isInSameDay(long little, long big) {
		return dayStart(little) == dayStart(big);
	}

	public static boolean isInDays(long time, int days) {
		return Math.abs(System.currentTimeMillis() - time) < days * DAY;
	}

	/**
	 * 缓存的应用验证码是否仍在有效期内
	 */
	public static boolean isValidTimeStamp(Context context, MicroApp app) {
		JSONObject code = SettingManager.getValidCode(context, app);
		if (code == null) {
			return false;
		}
		long ts = code.optLong("iportal.timestamp", 0);
		// Values below 100000000000 are taken as seconds, so 1234567890 becomes 1234567890000 ms.
		// A missing key reads as 0.
		if (ts < 100000000000L) {
			ts *= 1000;
		}
		return System.currentTimeMillis() - ts < SettingManager.AUTH_VALID_TIME;
	}

	private static Calendar calendar(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	private static long dayStart(long time) {
		Calendar c = calendar(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static boolean isSameYear(long a, long b) {
		return calendar(a).get(Calendar.YEAR) == calendar(b).get(Calendar.YEAR);
	}
}
