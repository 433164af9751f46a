/*
 * Exercises the display tree through a stage: hit testing through scaled, moved and rotated
 * parents, the touch path that fires a button's action, and the landscape check on the stage size.
 * The stage and application are fields, so each test gets fresh ones from JUnit's per-test
 * instance.
 */
package rs.lib.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import rs.lib.controls.Button;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class DisplayTreeTest {
	private final Application app = new Application("test");
	private final Stage stage = new Stage(app);

	/**
	 * An image showing a w by h region of a new texture.
	 */
	private Image image(float w, float h) {
		return new Image(new TextureRegion(app.createTexture(), new Rect2(0, 0, w, h)));
	}

	@Test
	public void hitFindsImageThroughParentTransforms() {
		DisplayContainer layer = new DisplayContainer();
		layer.setX(100);
		layer.setY(50);
		layer.setScaleX(2);
		layer.setScaleY(2);
		stage.addChild(layer);
		Image photo = image(40, 30);
		// turned a quarter clockwise about its top-left corner, then moved right by its height
		photo.setRotation((float) (Math.PI / 2));
		photo.setX(30);
		layer.addChild(photo);
		final ArrayList<int[]> hits = new ArrayList<int[]>();
		Stage.HitProcessor processor = new Stage.HitProcessor() {
			@Override
			public void process(Image image, int x, int y) {
				hits.add(new int[] { x, y });
			}
		};

		// photo point (10.5, 5.5) is layer point (30 - 5.5, 10.5): stage (100 + 2 * 24.5, 50 + 2 * 10.5)
		stage.dispatchHit(stage, 149, 71, processor);
		assertEquals(1, hits.size());
		// Hit coordinates come back as whole numbers: 10.5 and 5.5 become 10 and 5.
		assertEquals(10, hits.get(0)[0]);
		assertEquals(5, hits.get(0)[1]);

		hits.clear();
		// Layer x 35 maps to photo y -5, outside the photo, which covers layer x 0 to 30.
		stage.dispatchHit(stage, 100 + 2 * 35, 70, processor);
		assertTrue(hits.isEmpty());

		layer.setVisible(false);
		// A hidden parent hides its children from hit testing.
		stage.dispatchHit(stage, 149, 71, processor);
		assertTrue(hits.isEmpty());

		// localToGlobal runs the same chain forward and returns the point hit above.
		Point2 back = photo.localToGlobal(new Point2(10.5f, 5.5f), new Point2());
		assertEquals(149, back.x, 0.001f);
		assertEquals(71, back.y, 0.001f);
	}

	@Test
	public void tapOnButtonActsOnlyWhenReleasedOverIt() {
		Button button = new Button();
		button.setWidth(50);
		button.setHeight(20);
		button.setX(10);
		stage.addChild(button);
		final int[] actions = new int[1];
		button.onAction.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				actions[0]++;
			}
		});

		// A press inside the button (x 10 to 60, y 0 to 20) makes it the touch target.
		touch(MotionEvent.ACTION_DOWN, 20, 10);
		assertSame(button, stage.getTouchManager().getTarget());
		touch(MotionEvent.ACTION_UP, 30, 15);
		assertEquals(1, actions[0]);

		touch(MotionEvent.ACTION_DOWN, 20, 10);
		// Moving outside clears the hit state, so releasing there fires no action.
		touch(MotionEvent.ACTION_MOVE, 200, 10);
		assertFalse(button.isHit());
		touch(MotionEvent.ACTION_UP, 200, 10);
		assertEquals(1, actions[0]);
	}

	@Test
	public void landscapeWhenWiderThanHigh() {
		stage.setSize(800, 480);
		assertTrue(stage.isLandscape());
		stage.setSize(480, 800);
		assertFalse(stage.isLandscape());
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		stage.onTouchEvent(e, t);
		e.recycle();
	}
}
