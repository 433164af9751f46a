package rs.lib.util;

import rs.lib.time.Timer;

/** The Timer under the name part of the code uses. */
public class Timeout extends Timer {

	/**
	 * Both constructors pass their arguments to Timer unchanged.
	 */
	public Timeout(long delay) {
		super(delay);
	}

	public Timeout(long delay, int repeatCount) {
		super(delay, repeatCount);
	}
}
