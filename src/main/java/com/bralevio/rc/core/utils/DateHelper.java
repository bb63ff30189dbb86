/*
 * Parses feed timestamps into Calendars and turns times into display text: a relative phrase, or a
 * short local time or date.
 */
package com.bralevio.rc.core.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Feed times come as ISO-8601 "yyyy-MM-ddTHH:mm:ss", read as UTC unless a zone follows
 * ("Z", "+02:00" or "+0200").
 */
public class DateHelper {

	public static Calendar calendar(String time) throws ParseException {
		// Normalises the zone so one pattern fits: "Z" becomes "+0000" and "+02:00" becomes
		// "+0200". The bare form is 19 characters, so anything longer takes the zoned pattern.
		String s = time.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		SimpleDateFormat format = new SimpleDateFormat(s.length() > 19 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// UTC applies only when the text carries no zone; a zone in the text overrides it.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format.parse(s));
		return calendar;
	}

	// "5 minutes ago" style text; a time that could not be parsed (null) throws.
	public static String relevanceDate(Calendar calendar) throws ParseException {
		if (calendar == null)
			throw new ParseException("No date", 0);
		// A time in the future counts as 0 seconds. Example: 3700 seconds gives "1 hour ago", and
		// 7200 gives "2 hours ago".
		long seconds = Math.max(0, (System.currentTimeMillis() - calendar.getTimeInMillis()) / 1000);
		if (seconds < 60)
			return ago(seconds, "second");
		if (seconds < 3600)
			return ago(seconds / 60, "minute");
		if (seconds < 86400)
			return ago(seconds / 3600, "hour");
		return ago(seconds / 86400, "day");
	}

	private static String ago(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s") + " ago";
	}

	// The local time alone for today, else the short date and time.
	public static String shortDateDescription(Date date) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		// Both calendars use the default time zone, so "today" means the local day.
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		DateFormat format = today ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return format.format(date);
	}
}
