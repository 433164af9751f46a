package rs.lib.time;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

import rs.lib.locale.Strings;

/** Formats clock times after the device's 12/24-hour setting, read at each call. */
public class TimeFormatter {
	private final Context myContext;

	public TimeFormatter(Context context) {
		myContext = context;
	}

	/** E.g. "14:05", "2:05", "2:05:09 PM" (seconds, then the AM/PM marker of a 12-hour clock). */
	public String format(Date date, boolean seconds, boolean amPm) {
		// Read on every call, so a change of the device setting shows at once.
		boolean is24 = DateFormat.is24HourFormat(myContext);
		// H and h have no leading zero: "9:05", not "09:05".
		String pattern = (is24 ? "H:mm" : "h:mm") + (seconds ? ":ss" : "");
		String text = new SimpleDateFormat(pattern, Strings.getLocale()).format(date);
		// The pattern holds no marker, so it is added here, and only for a 12-hour clock.
		if (amPm && !is24) text += " " + getAmPm(date);
		return text;
	}

	/** The AM/PM marker, or "" for a 24-hour clock. */
	public String getAmPm(Date date) {
		if (DateFormat.is24HourFormat(myContext)) return "";
		return new SimpleDateFormat("a", Strings.getLocale()).format(date);
	}
}
