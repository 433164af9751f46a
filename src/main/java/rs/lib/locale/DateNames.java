package rs.lib.locale;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.List;

/** Month and weekday names in the app's language. */
public class DateNames {

	/** January first; index with Date.getMonth(). */
	public static List<String> getMonthNames() {
		// getMonths has thirteen entries, the last one empty; subList keeps the twelve real
		// months.
		return Arrays.asList(DateFormatSymbols.getInstance(Strings.getLocale()).getMonths()).subList(0, 12);
	}

	/** Sunday first; index with Date.getDay(). */
	public static List<String> getWeekdayNames() {
		// DateFormatSymbols leaves index 0 empty and starts at Calendar.SUNDAY = 1
		return Arrays.asList(DateFormatSymbols.getInstance(Strings.getLocale()).getWeekdays()).subList(1, 8);
	}
}
