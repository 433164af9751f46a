package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/** Null-safe equality: two nulls are equal. */
	public static boolean equal(Object a, Object b) {
		// Only a is dereferenced, so a null b is allowed.
		return a == null ? b == null : a.equals(b);
	}

	/** Throws IllegalStateException with the message when the condition fails. */
	public static void check(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}

	public static <T> T requireNotNull(T value, String message) {
		if (value == null) throw new NullPointerException(message);
		return value;
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Reads the whole stream as UTF-8 and closes it. */
	public static String readStreamAsString(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
			is.close();
			// Decoding only after every byte is in keeps characters whole when a read splits them.
			return out.toString("UTF-8");
		}
		catch (IOException e) {
			// Rethrown unchecked, so callers need no try block.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The power of two nearest to n, a tie going to the lower one; at least 1. For example 3 gives
	 * 2, 7 gives 8 and 0 gives 1.
	 */
	public static int toNearestPower2(int n) {
		// Zero and negatives have no highest one bit to start from.
		if (n <= 1) return 1;
		int lower = Integer.highestOneBit(n);
		int upper = lower << 1;
		// e.g. 6: lower 4, upper 8; 2 <= 2, so the tie gives 4.
		return n - lower <= upper - n ? lower : upper;
	}
}
