/*
 * Checks when doLayout runs. It must not run while the object is off the stage, must run once per
 * batch of invalidations when the main looper runs, and must run once in total for an invalidation
 * followed by validate.
 */
package rs.lib.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.graphics.Application;
import rs.lib.graphics.Stage;

@RunWith(RobolectricTestRunner.class)
public class ContentBaseTest {
	private int layouts;

	@Test
	public void invalidationsLayOutOnceOnStageThread() {
		Stage stage = new Stage(new Application("test"));
		ContentBase content = new ContentBase() {
			@Override
			protected void doLayout() {
				layouts++;
			}
		};
		content.invalidate();
		shadowOf(Looper.getMainLooper()).idle();
		// Off the stage, an invalidation lays nothing out, even after the looper runs.
		assertEquals(0, layouts);

		stage.addChild(content);
		content.invalidate();
		content.invalidate();
		assertEquals(0, layouts);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, layouts);

		content.invalidate();
		content.validate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, layouts);
	}
}
