/*
 * Shows UpgradePrompt over a plain Activity, presses the positive button, and expects an
 * ACTION_DELETE activity start whose data is "package:yo.app.free".
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpgradePromptTest {

	@Test
	public void offersToRemoveTheFreeEdition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpgradePrompt.show(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that any work the click posted runs before the started activity
		// is read.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:yo.app.free", intent.getDataString());
	}
}
