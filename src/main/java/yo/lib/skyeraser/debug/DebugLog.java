/*
 * Logs at debug, info or error level through android.util.Log, formatting the message with
 * String.format only when arguments are given.
 */
package yo.lib.skyeraser.debug;

import android.util.Log;

/**
 * Sky eraser log; messages are String.format patterns.
 */
public class DebugLog {
	public static void debug(String tag, String format, Object... args) {
		Log.d(tag, format(format, args));
	}

	public static void info(String tag, String format, Object... args) {
		Log.i(tag, format(format, args));
	}

	public static void error(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	private static String format(String format, Object[] args) {
		// With no arguments the text goes out as is, so a lone % in a plain message does not
		// throw.
		return args.length == 0 ? format : String.format(format, args);
	}
}
