package rs.lib.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. A "local" Date holds the wall-clock time of a place (time zone in hours east of
 * GMT) in the device's time zone fields: its getHours() etc. show the time of that place. Dates in
 * intents are written as local dates ("2017-06-05") and local times ("2017-06-05T14:30:00").
 */
public class Clock {
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	/** An error met by time code off the main thread; the UI throws it on the main thread. */
	public static RuntimeException pendingError;

	public static Date now() {
		return new Date();
	}

	public static Date copy(Date date) {
		return new Date(date.getTime());
	}

	/**
	 * The device's time zone offset now in minutes, with the sign of Date.getTimezoneOffset (UTC+3
	 * gives -180); the correction toLocal takes away from GMT times.
	 */
	public static int getGmtCorrection() {
		// getOffset gives ms east of GMT, including daylight time now: UTC+3 gives 10800000, which
		// is 180 minutes, negated to -180.
		return -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	/** Turns a GMT date into the local date of the time zone, in place. */
	public static void toLocal(Date gmtDate, float timeZone) {
		// The GMT time shifted by the zone: the place's wall clock read as if it were GMT; zone
		// 5.5 adds 19800000 ms.
		long wall = gmtDate.getTime() + (long) (timeZone * 3600000);
		TimeZone device = TimeZone.getDefault();
		// The device offset is looked up twice, first at the wall time and then at the resulting
		// instant. The offset used is the one in force at the result, even next to a device clock
		// change.
		long ms = wall - device.getOffset(wall);
		gmtDate.setTime(wall - device.getOffset(ms));
	}

	/** The GMT time in ms of a local date of the time zone; the reverse of toLocal. */
	public static long toGmtMs(Date localDate, float timeZone) {
		// The reverse of toLocal: the device fields are read back as wall time, then the zone is
		// taken off.
		long wall = localDate.getTime() + TimeZone.getDefault().getOffset(localDate.getTime());
		return wall - (long) (timeZone * 3600000);
	}

	/** Whole calendar days from date a to date b, e.g. 1 when b is the day after a. */
	public static int getDayDelta(Date a, Date b) {
		// Days are counted by device fields, which is how local dates hold a place's calendar day.
		return (int) (wallDay(b) - wallDay(a));
	}

	private static long wallDay(Date date) {
		long wall = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
		// floorDiv keeps times before 1970 on the right day: -1 ms is day -1, not day 0.
		return Math.floorDiv(wall, 86400000L);
	}

	public static String formatDate(Date date) {
		// SimpleDateFormat keeps state while it works, so one is made per call rather than shared
		// between threads. Locale.US keeps the digits ASCII.
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
	}

	/** The date, or null when the text is null or not a date. */
	public static Date parseDate(String text) {
		return parse(text, DATE_PATTERN);
	}

	public static String formatLocalTime(Date date) {
		return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(date);
	}

	/** The local time, or null when the text is null or not a time. */
	public static Date parseLocalTime(String text) {
		return parse(text, TIME_PATTERN);
	}

	private static Date parse(String text, String pattern) {
		if (text == null) return null;
		try {
			// The parser is lenient by default, so "2017-02-30" gives March 2, and any text after
			// the pattern is ignored.
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		}
		catch (ParseException e) {
			return null;
		}
	}

	/** Fills a pattern such as Strings.getDateFormat gives: {0} weekday, {1} month, {2} day. */
	public static String formatDate(String weekday, String month, String dayOfMonth, String pattern) {
		// "{0}, {2} {1}" with "Mon", "June" and "5" gives "Mon, 5 June".
		return pattern.replace("{0}", weekday).replace("{1}", month).replace("{2}", dayOfMonth);
	}
}
