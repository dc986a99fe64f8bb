package com.melberex.finance.a0000.util;

import android.content.Context;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The time and key of each request (time = now in epoch seconds, key = MD5 of the signed text)
 * and the times the lists show. Times are shown in GMT+8, as in QuoteUtils.
 */
public class RequestSigner {

	/** Now in epoch seconds, the value of a request's time parameter. */
	public static String getTimestamp(Context context) {
		return String.valueOf(getCurrentTime(context));
	}

	/** Now in epoch seconds, for the refresh-interval checks. */
	public static int getCurrentTime(Context context) {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** The request key: the MD5 of the text as lower-case hex. */
	public static String sign(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** An id that parses as an int and changes with the seed (the caller passes the time). */
	public static String createId(String seed) {
		return String.valueOf(seed.hashCode() & Integer.MAX_VALUE);
	}

	/** Epoch seconds in the pattern, e.g. ("1700000000", "HH:mm"); "" for anything else. */
	public static String formatWithPattern(String seconds, String pattern) {
		try {
			return format(Long.parseLong(seconds.trim()) * 1000, pattern);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A publish time (epoch seconds or "yyyy-MM-dd HH:mm:ss") as "MM-dd HH:mm"; other text is
	 * shown as it is.
	 */
	public static String formatTime(String publish) {
		long millis = toMillis(publish);
		if (millis < 0) {
			return publish == null ? "" : publish;
		}
		return format(millis, "MM-dd HH:mm");
	}

	/**
	 * A publish time against the server's time of the same response: "刚刚", "5分钟前", "3小时前",
	 * and after a day the date as formatTime(publish) gives it.
	 */
	public static String formatTime(String now, String publish) {
		long time = toMillis(publish);
		long current = toMillis(now);
		if (time < 0 || current < 0) {
			return formatTime(publish);
		}
		long minutes = (current - time) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		}
		return formatTime(publish);
	}

	/** Milliseconds of epoch seconds or of "yyyy-MM-dd HH:mm[:ss]"; -1 if it is neither. */
	private static long toMillis(String time) {
		if (time == null) {
			return -1;
		}
		String text = time.trim();
		try {
			if (text.matches("\\d+")) {
				return Long.parseLong(text) * 1000;
			}
			return newFormat("yyyy-MM-dd HH:mm").parse(text).getTime();
		} catch (Exception e) {
			return -1;
		}
	}

	private static String format(long millis, String pattern) {
		return newFormat(pattern).format(new Date(millis));
	}

	private static SimpleDateFormat newFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return format;
	}
}
