package rs.lib.thread;

import android.os.Looper;

import java.util.HashMap;

/**
 * One ThreadController per thread that has a Looper.
 */
public class ThreadControllers {
	private static final ThreadControllers ourInstance = new ThreadControllers();

	public static ThreadControllers getInstance() {
		return ourInstance;
	}

	/**
	 * The controller of the calling thread, or null if the thread has no Looper.
	 */
	public static ThreadController current() {
		Looper looper = Looper.myLooper();
		if (looper == null) return null;
		// A controller is created the first time a thread asks for one.
		return ourInstance.get(looper);
	}

	private final HashMap<Looper, ThreadController> myControllers = new HashMap<Looper, ThreadController>();

	/**
	 * Synchronized because several threads may ask for controllers at once.
	 */
	public synchronized ThreadController get(Looper looper) {
		ThreadController controller = myControllers.get(looper);
		if (controller == null) {
			controller = new ThreadController(looper);
			myControllers.put(looper, controller);
		}
		return controller;
	}

	public ThreadController getMainController() {
		return get(Looper.getMainLooper());
	}

	synchronized void remove(ThreadController controller) {
		// Removed only while still mapped to this controller, so disposing an old one leaves a
		// newer one for the same Looper in place.
		if (myControllers.get(controller.myLooper) == controller) myControllers.remove(controller.myLooper);
	}
}
