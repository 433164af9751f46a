package rs.lib.graphics;

import rs.lib.event.Event;

/**
 * A touch on the stage, in stage coordinates, sent to the touched object and its ancestors.
 */
public class TouchEvent extends Event {
	public static final String DOWN = "down";
	public static final String MOVE = "move";
	public static final String UP = "up";
	/**
	 * One of DOWN, MOVE or UP; TouchManager also reports a cancel as UP.
	 */
	public final String action;
	public final float x;
	public final float y;
	public final long timeStamp;

	public TouchEvent(String action, float x, float y, long timeStamp) {
		// Every touch event has type "motion"; action tells the phases apart.
		super("motion");
		this.action = action;
		this.x = x;
		this.y = y;
		this.timeStamp = timeStamp;
	}

	public boolean isDown() {
		return DOWN.equals(action);
	}

	public boolean isMove() {
		return MOVE.equals(action);
	}

	public boolean isUp() {
		return UP.equals(action);
	}
}
