package rs.lib.util;

import rs.lib.event.EventDispatcher;

/**
 * The frame clock of a stage: each frame calls tick(), which tells onTick listeners the time
 * passed since the previous frame.
 */
public class Ticker {
	public EventDispatcher onTick = new EventDispatcher();
	/** milliseconds since the previous tick (0 on the first) */
	public long delta;
	/**
	 * -1 means no tick yet, so the first delta is 0.
	 */
	private long myLastTime = -1;

	public void tick() {
		long now = System.currentTimeMillis();
		delta = myLastTime == -1 ? 0 : now - myLastTime;
		myLastTime = now;
		onTick.dispatch(null);
	}

	/**
	 * tick() must not be called after this, since onTick is gone.
	 */
	public void dispose() {
		onTick = null;
	}
}
