package rs.lib;

/**
 * The app's log and its debug switches. Lines go to logcat under the tag "yo" and, while
 * isLogCaptureEnabled, are also kept in capturedLog (shown in the "about" text).
 */
public class Log2 {
	private static final String TAG = "yo";
	private static final int CAPTURE_LIMIT = 64 * 1024;

	public static boolean enabled = true;
	public static boolean debug = false;
	public static boolean verbose = false;
	public static boolean lenient = false;
	public static boolean isDebugMode = false;
	public static boolean isDeveloperBuild = false;
	public static boolean openDrawerOnStart = false;
	public static boolean suppressFeedback = false;
	public static boolean suppressReports = false;
	public static boolean offlineMode = false;
	public static boolean forceWeatherReload = false;
	public static boolean noBackgroundUpdate = false;
	public static boolean isLogCaptureEnabled = false;
	public static String capturedLog = "";

	// thread counters, read only by error messages
	public static int totalThreads = 0;
	public static int runningThreads = 0;
	public static int pendingTasks = 0;

	public static void log(String message) {
		write(android.util.Log.INFO, message);
	}

	public static void log(String tag, String format, Object... args) {
		// Without args the format is used as is, so a '%' in a plain message never reaches
		// String.format.
		log(tag + ": " + (args.length == 0 ? format : String.format(format, args)));
	}

	public static void debug(String message) {
		write(android.util.Log.DEBUG, message);
	}

	public static void trace(String message) {
		write(android.util.Log.VERBOSE, message);
	}

	/**
	 * Logs the calling stack.
	 */
	public static void trace() {
		// The Throwable is never thrown; it only records the stack at this call.
		debug(android.util.Log.getStackTraceString(new Throwable("trace")));
	}

	public static void warning(String message) {
		write(android.util.Log.WARN, message);
	}

	public static void error(String message) {
		write(android.util.Log.ERROR, message);
	}

	public static void error(Throwable e) {
		error(android.util.Log.getStackTraceString(e));
	}

	public static void severe(String message) {
		error("SEVERE: " + message);
	}

	/**
	 * Logs a message together with the text it is about (e.g. a document that failed to parse).
	 */
	public static void logDetail(String message, String detail) {
		error(message + "\n" + detail);
	}

	/**
	 * Attaches a named value to later error reports; here it is logged.
	 */
	public static void setExtra(String key, String value) {
		log("extra: " + key + "=" + value);
	}

	private static void write(int priority, String message) {
		// When disabled, both logcat and capture are skipped.
		if (!enabled) return;
		// valueOf keeps a null message from reaching println, which needs one; null logs as
		// "null".
		android.util.Log.println(priority, TAG, String.valueOf(message));
		if (isLogCaptureEnabled) {
			// Lines come from several threads; without the lock, concurrent appends could lose
			// lines.
			synchronized (Log2.class) {
				String s = capturedLog + message + "\n";
				// Keeps only the last 65,536 characters: a 70,000-character text keeps its final
				// 65,536.
				capturedLog = s.length() > CAPTURE_LIMIT ? s.substring(s.length() - CAPTURE_LIMIT) : s;
			}
		}
	}
}
