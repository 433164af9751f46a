/*
 * Turns Android touch events into TouchEvents. The down picks a target once and keeps it, so later
 * moves and the up still go to that object after the finger leaves it. A cancel is sent as an up,
 * and the target is cleared afterwards.
 */
package rs.lib.graphics;

import android.view.MotionEvent;

/**
 * Finds the object a touch goes down on (the topmost visible interactive one under the point)
 * and sends it, and its ancestors, that touch's down, moves and up.
 */
public class TouchManager {
	private final Stage myStage;
	private DisplayObject myTarget;
	/**
	 * Reused for every hit test, so finding a target allocates nothing; each child overwrites it.
	 */
	private final HitPoint myPoint = new HitPoint();

	public TouchManager(Stage stage) {
		myStage = stage;
	}

	public void onTouchEvent(MotionEvent e, long timeStamp) {
		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A down over nothing hittable leaves the target null, and dispatch then drops
				// every event of that gesture.
				myTarget = findTarget(myStage, x, y);
				dispatch(TouchEvent.DOWN, x, y, timeStamp);
				break;
			case MotionEvent.ACTION_MOVE:
				dispatch(TouchEvent.MOVE, x, y, timeStamp);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dispatch(TouchEvent.UP, x, y, timeStamp);
				myTarget = null;
				break;
		}
	}

	public DisplayObject getTarget() {
		return myTarget;
	}

	private void dispatch(String action, float x, float y, long timeStamp) {
		if (myTarget == null) return;
		TouchEvent event = new TouchEvent(action, x, y, timeStamp);
		// Bubbles the one event object from the target through every ancestor until parent is
		// null.
		for (DisplayObject o = myTarget; o != null; o = o.parent) {
			o.onMotion.dispatch(event);
		}
	}

	private DisplayObject findTarget(DisplayObjectContainer container, float x, float y) {
		for (int i = container.children.size() - 1; i >= 0; i--) {
			DisplayObject child = container.children.get(i);
			if (!child.isVisible()) continue;
			// A container's children are tried before the container itself, so a hit on a child
			// wins over an interactive parent.
			if (child instanceof DisplayObjectContainer) {
				DisplayObject found = findTarget((DisplayObjectContainer) child, x, y);
				if (found != null) return found;
			}
			if (child.isInteractive()) {
				myPoint.x = x;
				myPoint.y = y;
				child.globalToLocal(myPoint, myPoint);
				if (child.hitTest(myPoint.x, myPoint.y)) return child;
			}
		}
		return null;
	}
}
