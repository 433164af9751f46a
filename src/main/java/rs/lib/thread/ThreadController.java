package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on one thread through a Handler on its Looper. Everything posted runs later, never
 * inside the call that posts it, even when that call is made on the same thread.
 */
public class ThreadController {
	/**
	 * Package-visible so that ThreadControllers can remove the controller by its Looper.
	 */
	final Looper myLooper;
	private final Handler myHandler;
	private final Thread myThread;
	private volatile boolean myIsDisposing = false;
	private volatile boolean myIsDisposed = false;

	public ThreadController(Looper looper) {
		myLooper = looper;
		myHandler = new Handler(looper);
		myThread = looper.getThread();
	}

	public Thread getThread() {
		return myThread;
	}

	public void post(Runnable r) {
		// After dispose, posts are dropped without notice.
		if (myIsDisposed) return;
		myHandler.post(r);
	}

	public void postDelayed(Runnable r, long delayMs) {
		if (myIsDisposed) return;
		myHandler.postDelayed(r, delayMs);
	}

	/**
	 * This, invokeLater and queueEvent are plain posts, kept under the names callers use.
	 */
	public void postDeferred(Runnable r) {
		post(r);
	}

	public void invokeLater(Runnable r) {
		post(r);
	}

	public void queueEvent(Runnable r) {
		post(r);
	}

	/**
	 * Throws unless called on this controller's thread.
	 */
	public void checkThread() {
		if (Thread.currentThread() != myThread) {
			throw new IllegalStateException("Not the thread of this controller, current=" + Thread.currentThread() + ", expected=" + myThread);
		}
	}

	/**
	 * Drops everything still queued; later posts are ignored.
	 */
	public void dispose() {
		myIsDisposing = true;
		// Passing null removes every pending runnable and message of this handler.
		myHandler.removeCallbacksAndMessages(null);
		// Taken out of the registry so the next get() for this Looper makes a new controller.
		ThreadControllers.getInstance().remove(this);
		myIsDisposed = true;
	}

	/**
	 * True from the start of dispose() on.
	 */
	public boolean isDisposing() {
		return myIsDisposing;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public boolean isStopped() {
		return myIsDisposing;
	}
}
