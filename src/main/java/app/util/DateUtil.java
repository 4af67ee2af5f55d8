/*
 * Converts between Date and the server's compact GMT text, formats dates for screens and logs, and
 * does local calendar-day arithmetic. The compact form always goes through compactFormat. The
 * display and log formats use the default time zone and locale. startOfDay underlies both
 * startOfToday and daysBetween, and isYesterday is built on daysBetween.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. The server exchanges dates as yyyyMMddHHmmssSSS in GMT (the compact form); the
 * screens show dates and times in the phone's time zone and locale.
 */
public class DateUtil
{
	private static final String COMPACT = "yyyyMMddHHmmssSSS";
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * A new formatter is made for each call because SimpleDateFormat is not thread-safe;
	 * non-lenient parsing rejects out-of-range fields such as month 13.
	 */
	private static SimpleDateFormat compactFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat(COMPACT);
		format.setTimeZone(GMT);
		format.setLenient(false);
		return format;
	}

	/**
	 * Formats a date in the compact GMT form, e.g. 20240131235959000; null gives null.
	 */
	public static String formatCompactGmt(Date date)
	{
		return date == null ? null : compactFormat().format(date);
	}

	/**
	 * Parses the compact GMT form. A shorter value (yyyyMMdd, yyyyMMddHHmmss) is read as padded
	 * with zeros. Null or blank gives null; anything else that is not a date throws
	 * IllegalArgumentException.
	 */
	public static Date parseDate(String text)
	{
		if (StringUtil.isBlank(text))
			return null;
		String value = text.trim();
		// Pads only values of 8 to 16 characters, so "20240131" becomes "20240131000000000";
		// values shorter than 8 are parsed unpadded.
		if (value.length() < COMPACT.length() && value.length() >= 8)
			value = (value + "000000000").substring(0, COMPACT.length());
		ParsePosition pos = new ParsePosition(0);
		Date date = compactFormat().parse(value, pos);
		// The position check rejects text with characters left over after the date, which parse
		// alone would accept.
		if (date == null || pos.getIndex() != value.length())
			throw new IllegalArgumentException("Not a date: " + text);
		return date;
	}

	/**
	 * Date and time for display, in the phone's time zone.
	 */
	public static String formatDateTime(Date date)
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	/**
	 * Date for display, in the phone's time zone.
	 */
	public static String formatDate(Date date)
	{
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * Time of day for display, in the phone's time zone.
	 */
	public static String formatTime(Date date)
	{
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Local time stamp with milliseconds, as log entries carry it.
	 */
	public static String formatLocalTimestamp(Date date)
	{
		// Uses the default time zone and carries no zone marker, unlike the compact form.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}

	/**
	 * A calendar set to now, in GMT.
	 */
	public static Calendar getGmtCalendar()
	{
		return Calendar.getInstance(GMT);
	}

	/**
	 * Local midnight that started today, in milliseconds.
	 */
	public static long startOfToday()
	{
		return startOfDay(new Date()).getTimeInMillis();
	}

	private static Calendar startOfDay(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * The same instant with the milliseconds dropped.
	 */
	public static Date truncateToSeconds(Date date)
	{
		// The double modulo also floors negative times: for -1500 ms, -1500 % 1000 is -500, then
		// (-500 + 1000) % 1000 is 500, so the result is -2000.
		return new Date(date.getTime() - ((date.getTime() % 1000) + 1000) % 1000);
	}

	/**
	 * True if the date falls on the local day before today.
	 */
	public static boolean isYesterday(Date date)
	{
		// A date today gives 0 and a later day gives a negative count, so both return false.
		return date != null && daysBetween(new Date(), date) == 1;
	}

	/**
	 * Local calendar days from later back to earlier: daysBetween(today, yesterday) is 1, and a
	 * first date before the second gives a negative count.
	 */
	public static int daysBetween(Date later, Date earlier)
	{
		// Both ends are set to local midnight first, so the time of day never changes the count.
		Calendar from = startOfDay(earlier);
		Calendar to = startOfDay(later);
		// Rounding absorbs the hour a daylight-saving change adds or removes.
		return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
	}

	/**
	 * The same time of day, one local day earlier.
	 */
	public static Date yesterday(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Adding -1 to DAY_OF_MONTH rolls back into the previous month or year; March 1 gives the
		// last day of February.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTime();
	}

	/**
	 * A duration as hours and minutes, e.g. 5400000 ms gives "1:30" ("1:30:00" with seconds).
	 * A negative duration keeps its sign.
	 */
	public static String formatDuration(long millis, boolean withSeconds)
	{
		String sign = millis < 0 ? "-" : "";
		// Integer division drops the leftover milliseconds, and hours are not capped, so 90000000
		// ms gives "25:00".
		long seconds = Math.abs(millis) / 1000;
		StringBuffer buffer = new StringBuffer(sign);
		buffer.append(seconds / 3600).append(':');
		appendTwoDigits(buffer, (seconds / 60) % 60);
		if (withSeconds)
		{
			buffer.append(':');
			appendTwoDigits(buffer, seconds % 60);
		}
		return buffer.toString();
	}

	private static void appendTwoDigits(StringBuffer buffer, long value)
	{
		// Pads single digits, so 5 minutes prints as "05".
		if (value < 10)
			buffer.append('0');
		buffer.append(value);
	}

	/**
	 * Tidies a relative time text such as "In 2 hours" for a list row: trimmed, and a text that
	 * is empty gives "".
	 */
	public static String parseDateString(String text)
	{
		return text == null ? "" : text.trim();
	}
}
