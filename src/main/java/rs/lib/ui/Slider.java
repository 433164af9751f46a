package rs.lib.ui;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.TouchEvent;

/**
 * Drags an object along one axis between two states: state 0 at position startOffset, state 1
 * at position -length + endOffset. The owner moves the object to getPosition() on onDrag. When
 * a drag ends the slider settles on the nearer state (in mode 2 a drag past a quarter of the way
 * is enough to switch). Without elastic the position stays between the two.
 */
public class Slider {
	public EventDispatcher onDragStart = new EventDispatcher();
	public EventDispatcher onDrag = new EventDispatcher();
	public EventDispatcher onDragEnd = new EventDispatcher();
	public boolean elastic = true;
	private boolean myVertical;
	private int myState;
	private int myMode;
	private float myLength;
	private float myStartOffset;
	private float myEndOffset;
	private float myPosition;
	private DisplayObject myTarget;
	private boolean myIsDragging;
	private float myTouchStart;
	private float myPositionStart;

	private final EventListener onMotion = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			float touch = myVertical ? e.y : e.x;
			if (e.isDown()) {
				myTouchStart = touch;
				// The touch and the position at the down are kept; moves are measured from there.
				myPositionStart = myPosition;
			}
			else if (e.isMove()) {
				if (!myIsDragging) {
					myIsDragging = true;
					onDragStart.dispatch(null);
				}
				// The position follows the finger one to one.
				myPosition = myPositionStart + touch - myTouchStart;
				if (!elastic) {
					// The clamp assumes positionOf(1) <= positionOf(0), as it is with a positive
					// length.
					myPosition = Math.min(positionOf(0), Math.max(positionOf(1), myPosition));
				}
				onDrag.dispatch(null);
			}
			else if (e.isUp() && myIsDragging) {
				myIsDragging = false;
				// share is 0 at state 0 and 1 at state 1: with offsets 0 and length 200, position
				// -60 gives 0.3. If the two positions are equal it is NaN, and the state becomes
				// 0, or stays 1 in mode 2.
				float share = (positionOf(0) - myPosition) / (positionOf(0) - positionOf(1));
				if (myMode == 2 && myState == 0) {
					// From state 0, a drag past a quarter of the way switches to 1.
					myState = share > 0.25f ? 1 : 0;
				}
				else if (myMode == 2) {
					// From state 1, it goes back to 0 once dragged past a quarter of the way back
					// (share below 0.75). So share 0.3 switches 0 to 1 but keeps 1 at 1.
					myState = share < 0.75f ? 0 : 1;
				}
				else {
					myState = share > 0.5f ? 1 : 0;
				}
				// Snaps at once: onDrag reports the end position, then onDragEnd follows.
				myPosition = positionOf(myState);
				onDrag.dispatch(null);
				onDragEnd.dispatch(null);
			}
		}
	};

	public void attach(DisplayObject target) {
		myTarget = target;
		target.onMotion.add(onMotion);
	}

	public void dispose() {
		if (myTarget != null) {
			myTarget.onMotion.remove(onMotion);
			myTarget = null;
		}
	}

	private float positionOf(int state) {
		return state == 0 ? myStartOffset : -myLength + myEndOffset;
	}

	public void setDirection(String direction) {
		myVertical = "vertical".equals(direction);
	}

	public void setState(int state) {
		// This dispatches nothing; the owner moves the object itself or calls refresh().
		myState = state;
		myPosition = positionOf(state);
	}

	public int getState() {
		return myState;
	}

	public void setMode(int mode) {
		myMode = mode;
	}

	public void setLength(float length) {
		myLength = length;
	}

	public float getLength() {
		return myLength;
	}

	public void setStartOffset(float value) {
		myStartOffset = value;
	}

	public void setEndOffset(float value) {
		myEndOffset = value;
	}

	public float getPosition() {
		return myPosition;
	}

	/**
	 * Puts the position back on the state's (after the length or offsets changed).
	 */
	public void refresh() {
		myPosition = positionOf(myState);
		onDrag.dispatch(null);
	}

	/**
	 * Moves to the state and ends there as a drag does; the renderer's frames carry no tween.
	 */
	public void animateToState(int state) {
		myState = state;
		refresh();
		onDragEnd.dispatch(null);
	}
}
