/*
 * Closes a stream or other Closeable, ignoring null and any IOException from close.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
	public static void closeSilently(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		}
		catch (IOException e) {
		}
	}
}
