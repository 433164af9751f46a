package rs.lib.graphics;

import rs.lib.event.EventDispatcher;
import rs.lib.matrix.MatrixUtil;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;

/**
 * A node of the display tree: position, scale, rotation (radians), alpha and tint relative to its
 * parent, and a local box (0, 0, width, height) that hit tests use. The renderer reads the tree;
 * nothing here draws.
 */
public class DisplayObject {
	/**
	 * Free label; nothing in this class reads it.
	 */
	public String name;
	public DisplayObjectContainer parent;
	/** distance from the eye in meters, NaN when not placed in depth */
	public float distance = Float.NaN;
	/** depth in pixels; when set it wins over distance */
	public float pseudoZ = Float.NaN;
	public EventDispatcher onMotion = new EventDispatcher();
	public EventDispatcher onVisibleChange = new EventDispatcher();
	/** tint and alpha for the renderer, null until requested */
	public float[] colorTransform;
	public boolean colorTransformChanged;
	public final float[] worldTransform = new float[] { 1, 0, 0, 1, 0, 0 };

	protected Stage stage;
	protected final Thread myThread = Thread.currentThread();
	protected boolean myInteractive;
	protected float myWidth;
	protected float myHeight;

	private float myX;
	private float myY;
	private float myScaleX = 1;
	private float myScaleY = 1;
	private float myRotation;
	private float myAlpha = 1;
	private int myColor = 0xffffff;
	private boolean myVisible = true;
	private boolean myDisposed;
	private ThreadController myThreadController;

	public void dispose() {
		// A second call does nothing, so doDispose runs at most once.
		if (myDisposed) return;
		myDisposed = true;
		// Detached before the hook, so doDispose runs with parent and stage already null.
		if (parent != null) parent.removeChild(this);
		doDispose();
	}

	protected void doDispose() {
	}

	public boolean isDisposed() {
		return myDisposed;
	}

	/**
	 * The stage's thread controller while on a stage, else the one of the first thread that asked.
	 */
	public ThreadController getThreadController() {
		// While on a stage the root's controller wins, even over one cached here earlier.
		if (stage != null && stage.root != null) return stage.root.getThreadController();
		if (myThreadController == null) {
			myThreadController = ThreadControllers.current();
		}
		return myThreadController;
	}

	protected void setStage(Stage stage) {
		this.stage = stage;
	}

	public Stage getStage() {
		return stage;
	}

	public void setX(float value) {
		myX = value;
	}

	public float getX() {
		return myX;
	}

	public void setY(float value) {
		myY = value;
	}

	public float getY() {
		return myY;
	}

	public void setScaleX(float value) {
		myScaleX = value;
	}

	public float getScaleX() {
		return myScaleX;
	}

	public void setScaleY(float value) {
		myScaleY = value;
	}

	public float getScaleY() {
		return myScaleY;
	}

	public void setRotation(float radians) {
		myRotation = radians;
	}

	public float getRotation() {
		return myRotation;
	}

	public void setWidth(float value) {
		myWidth = value;
	}

	public void setHeight(float value) {
		myHeight = value;
	}

	public void setAlpha(float value) {
		myAlpha = value;
	}

	public float getAlpha() {
		return myAlpha;
	}

	/**
	 * RGB tint, 0xffffff leaves the texture as it is.
	 */
	public void setColor(int value) {
		myColor = value;
	}

	public int getColor() {
		return myColor;
	}

	public void setVisible(boolean value) {
		// Only a real change dispatches, so setting the same value twice sends one event.
		if (myVisible == value) return;
		myVisible = value;
		onVisibleChange.dispatch(null);
	}

	public boolean isVisible() {
		return myVisible;
	}

	public void setInteractive(boolean value) {
		myInteractive = value;
	}

	public boolean isInteractive() {
		return myInteractive;
	}

	public float[] requestColorTransform() {
		if (colorTransform == null) {
			// Made once and then kept; callers edit this array in place and call
			// updateColorTransform.
			colorTransform = MatrixUtil.identity();
		}
		return colorTransform;
	}

	public void updateColorTransform() {
		// Only raises the flag; whoever reads colorTransformChanged picks up the new values.
		colorTransformChanged = true;
	}

	/**
	 * Local coordinates; true inside the local box. (Width getters live in the subclasses: the
	 * Stage's are ints.)
	 */
	public boolean hitTest(float x, float y) {
		// Half-open box: x equal to width misses, and a zero width or height is never hit.
		return x >= 0 && y >= 0 && x < myWidth && y < myHeight;
	}

	/**
	 * Local to parent coordinates, in place.
	 */
	public Point2 transformToParent(Point2 p) {
		// Scale, then rotate, then translate. With x 10, scale 2 and rotation π/2, local (1, 0)
		// scales to (2, 0), rotates to (0, 2) and lands at (10, 2).
		float cos = (float) Math.cos(myRotation);
		float sin = (float) Math.sin(myRotation);
		float sx = p.x * myScaleX;
		float sy = p.y * myScaleY;
		p.x = myX + sx * cos - sy * sin;
		p.y = myY + sx * sin + sy * cos;
		return p;
	}

	/**
	 * Parent to local coordinates, in place.
	 */
	public Point2 transformFromParent(Point2 p) {
		float cos = (float) Math.cos(myRotation);
		float sin = (float) Math.sin(myRotation);
		float dx = p.x - myX;
		float dy = p.y - myY;
		// The inverse steps in reverse order. A zero scale divides by zero and gives an infinite
		// or NaN coordinate.
		p.x = (dx * cos + dy * sin) / myScaleX;
		p.y = (-dx * sin + dy * cos) / myScaleY;
		return p;
	}

	/**
	 * Stage to local coordinates through every ancestor; out may be global.
	 */
	public Point2 globalToLocal(Point2 global, Point2 out) {
		out.x = global.x;
		out.y = global.y;
		// The Stage's own transform is never applied: its direct children treat stage coordinates
		// as parent coordinates. The outermost ancestor converts first.
		if (parent != null && !(parent instanceof Stage)) {
			parent.globalToLocal(out, out);
		}
		return transformFromParent(out);
	}

	/**
	 * Local to stage coordinates through every ancestor; out may be local.
	 */
	public Point2 localToGlobal(Point2 local, Point2 out) {
		out.x = local.x;
		out.y = local.y;
		// The innermost step comes first, then each ancestor in turn up to the stage's children.
		transformToParent(out);
		if (parent != null && !(parent instanceof Stage)) {
			parent.localToGlobal(out, out);
		}
		return out;
	}

	/**
	 * Computes worldTransform (a, b, c, d, tx, ty of the stage affine matrix) from the parent's, for
	 * the renderer; a parent's pass runs before its children's.
	 */
	protected void updateTransform() {
		float cos = (float) Math.cos(myRotation);
		float sin = (float) Math.sin(myRotation);
		float a = cos * myScaleX, b = sin * myScaleX, c = -sin * myScaleY, d = cos * myScaleY;
		float[] w = worldTransform;
		// Top-level objects: the world matrix is just the local one.
		if (parent == null || parent instanceof Stage) {
			w[0] = a; w[1] = b; w[2] = c; w[3] = d; w[4] = myX; w[5] = myY;
			return;
		}
		float[] p = parent.worldTransform;
		// World = parent × local, with columns (a, b), (c, d), (tx, ty). The parent's values must
		// be current, which the container's updateTransform ensures by running before its
		// children.
		w[0] = p[0] * a + p[2] * b;
		w[1] = p[1] * a + p[3] * b;
		w[2] = p[0] * c + p[2] * d;
		w[3] = p[1] * c + p[3] * d;
		w[4] = p[0] * myX + p[2] * myY + p[4];
		w[5] = p[1] * myX + p[3] * myY + p[5];
	}
}
