/*
 * Turns Calendar values into the services' timestamp text and back, reads the zone offset out of a
 * timestamp, and words a past time relative to now.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Timestamps as the campus services send and take them: yyyy-MM-dd'T'HH:mm:ss.SSSZ, for example
 * 2024-05-06T09:00:00.000+0100 (the stub server uses the same format).
 */
public class DateHelper {

	/**
	 * Z writes and reads the offset as a sign followed by four digits.
	 */
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	public static String getTimeStamp(Calendar cal) {
		SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
		// Uses the calendar's own zone, so the time and the offset written are those of that zone.
		format.setTimeZone(cal.getTimeZone());
		return format.format(cal.getTime());
	}

	/**
	 * Reads the date and time of a timestamp as local time, leaving out its zone offset.
	 */
	public static Calendar getCalFromString(String timestamp) throws ParseException {
		Calendar cal = Calendar.getInstance();
		// parse(String) stops after the seconds and ignores the milliseconds and offset that
		// follow, so the fields are read in the device's zone.
		cal.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(timestamp));
		return cal;
	}

	/**
	 * Reads the instant of a timestamp, taking its zone offset into account.
	 */
	public static Calendar getCalFromStringIncludeTimeZone(String timestamp) throws ParseException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(timestamp));
		return cal;
	}

	/**
	 * @return the zone offset at the end of a timestamp in milliseconds: +0100 gives 3600000
	 */
	public static long getOffsetFromStringIncludingTimeZone(String timestamp) {
		String zone = timestamp.substring(timestamp.length() - 5);
		// Expects the timestamp to end in a sign and four digits. "-0530" gives 5 × 3600000 + 30 ×
		// 60000 = 19800000, negated to -19800000.
		long offset = Integer.parseInt(zone.substring(1, 3)) * 3600000L + Integer.parseInt(zone.substring(3)) * 60000L;
		return zone.charAt(0) == '-' ? -offset : offset;
	}

	/**
	 * @return how long ago the time was, for example "5 minutes ago" ("5 mins ago" abbreviated)
	 */
	public static String getDateDiff(long time, boolean abbreviated, Context context) {
		// With minute resolution the span is never given in seconds.
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
				abbreviated ? DateUtils.FORMAT_ABBREV_RELATIVE : 0).toString();
	}
}
