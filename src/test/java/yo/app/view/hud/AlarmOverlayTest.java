/*
 * Puts an AlarmOverlay on a 400x800 Stage and turns taps into its actions. A tap at y 360 gives
 * action 1 and hides the overlay; after a second show, a tap at y 10 leaves it shown and a tap at
 * y 440 gives action 2. The listener copies overlay.action on each actionEvent, so the final list
 * also proves the order and that the tap at y 10 fired nothing.
 */
package yo.app.view.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Application;
import rs.lib.graphics.Stage;
import rs.lib.text.FontStyle;

@RunWith(RobolectricTestRunner.class)
public class AlarmOverlayTest {
	private final Stage stage = new Stage(new Application("test"));
	private final AlarmOverlay overlay = new AlarmOverlay(new FontStyle("sans-serif", 20));
	private final List<Integer> actions = new ArrayList<Integer>();

	private void tap(float x, float y) {
		// Each tap is a DOWN followed by an UP at the same point, both passed straight to
		// Stage.onTouchEvent.
		stage.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), 0);
		stage.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), 0);
	}

	@Test
	public void tapsOnItsButtonsChooseSnoozeOrDismiss() {
		stage.setSize(400, 800);
		stage.addChild(overlay);
		overlay.actionEvent.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				actions.add(overlay.action);
			}
		});

		overlay.show();
		// validate runs once, before the first tap, so the buttons have their positions. The
		// second show reuses that layout.
		overlay.validate();
		tap(200, 360);
		assertEquals(1, overlay.action);
		assertFalse(overlay.isShown());

		overlay.show();
		tap(200, 10);
		assertTrue(overlay.isShown());
		tap(200, 440);
		assertEquals(2, overlay.action);
		assertEquals(List.of(1, 2), actions);
	}
}
