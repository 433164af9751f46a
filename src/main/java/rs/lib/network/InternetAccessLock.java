package rs.lib.network;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/** While locked, the app makes no internet requests of its own (weather updates wait). */
public class InternetAccessLock {
	public static final EventDispatcher onChange = new EventDispatcher();
	private static boolean ourIsLocked;

	public static boolean isLocked() {
		return ourIsLocked;
	}

	public static void setLocked(boolean locked) {
		// Setting the value it already has dispatches nothing, so listeners hear only real
		// changes.
		if (ourIsLocked == locked) return;
		ourIsLocked = locked;
		onChange.dispatch(new Event("change"));
	}
}
