package rs.lib.graphics;

/**
 * A named sequence of frames sharing a pivot (the point placed at the owner's position).
 */
public class Animation {
	public String name;
	public final Frame[] frames;
	private float myPivotX;
	/**
	 * Both pivots are 0 until set.
	 */
	private float myPivotY;

	public Animation(Frame[] frames) {
		this.frames = frames;
	}

	public void setPivotX(float value) {
		myPivotX = value;
	}

	public float getPivotX() {
		return myPivotX;
	}

	public void setPivotY(float value) {
		myPivotY = value;
	}

	public float getPivotY() {
		return myPivotY;
	}
}
