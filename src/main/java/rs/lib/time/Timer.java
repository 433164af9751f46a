package rs.lib.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * Dispatches onTick every delay ms on the thread that created it (the main thread when that
 * thread has no Looper), repeatCount times, or until stopped when repeatCount is 0.
 */
public class Timer {
	public String name;
	public final EventDispatcher onTick = new EventDispatcher();

	private final Handler myHandler;
	private long myDelay;
	private final int myRepeatCount;
	private int myCurrentCount;
	private boolean myIsRunning;
	private long myLastTickMs;
	private long myDelta;

	private final Runnable myTick = new Runnable() {
		@Override
		public void run() {
			// uptimeMillis does not jump when the wall clock is set.
			long now = SystemClock.uptimeMillis();
			myDelta = now - myLastTickMs;
			myLastTickMs = now;
			myCurrentCount++;
			// The next tick is posted before the dispatch, so a listener that calls stop() removes
			// it. On the last tick isRunning is already false.
			if (myRepeatCount != 0 && myCurrentCount >= myRepeatCount) myIsRunning = false;
			else myHandler.postDelayed(this, myDelay);
			onTick.dispatch(new Event("tick"));
		}
	};

	public Timer() {
		// With delay 0 it ticks as often as the handler allows, until stopped.
		this(0, 0);
	}

	public Timer(long delay) {
		this(delay, 0);
	}

	public Timer(long delay, int repeatCount) {
		myDelay = delay;
		myRepeatCount = repeatCount;
		Looper looper = Looper.myLooper();
		myHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void start() {
		// Without reset(), a timer that has used up its ticks runs just one tick per start().
		if (myIsRunning) return;
		myIsRunning = true;
		myLastTickMs = SystemClock.uptimeMillis();
		myHandler.postDelayed(myTick, myDelay);
	}

	public void stop() {
		myIsRunning = false;
		myHandler.removeCallbacks(myTick);
	}

	/** Stops and forgets the ticks counted so far, so a start() runs repeatCount ticks again. */
	public void reset() {
		stop();
		myCurrentCount = 0;
	}

	/** Takes effect from the next start(). */
	public void setDelay(long delay) {
		myDelay = delay;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	/** Milliseconds between the last tick and the one before it (or the start). */
	public long getDelta() {
		return myDelta;
	}

	public void dispose() {
		stop();
	}
}
