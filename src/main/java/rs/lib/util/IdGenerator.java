package rs.lib.util;

public class IdGenerator {
	private static int ourCounter = 0;

	/** An id unique within the process, led by the time in base 36, e.g. "kx3b9q1c_1". */
	public static synchronized String create(long time) {
		// The counter keeps apart ids created in the same millisecond.
		ourCounter++;
		return Long.toString(time, 36) + "_" + ourCounter;
	}
}
