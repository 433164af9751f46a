/*
 * Drives the units settings screen under Robolectric through ScreenTest's start, tap, save and
 * reload helpers, and checks that a custom unit choice is kept.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import rs.lib.units.UnitManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitsSettingsActivityTest extends ScreenTest {

	@Test
	public void customUnitsSaved() throws Exception {
		ActivityController<UnitsSettingsActivity> controller = start(UnitsSettingsActivity.class);
		UnitsSettingsActivity activity = controller.get();
		List<String> texts = texts(activity.getWindow().getDecorView());
		// The screen must list the unit system, temperature, wind speed and pressure rows and no
		// distance row; the message prints every text found, so a failure shows what was on
		// screen.
		assertTrue(texts.toString(), texts.containsAll(List.of("Unit system", "Temperature", "Wind speed", "Pressure")) && !texts.contains("Distance"));

		tap(activity, "Unit system");
		// The test expects item 3 of the unit system dialog to select the custom system, as the id
		// assertion below checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		tap(activity, "Temperature");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		controller.pause();
		save();
		// Switching to metric after saving means the custom system can only come back through the
		// reload, not from what is still in memory.
		UnitManager.getInstance().select("metric");
		reload();
		assertEquals("custom", UnitManager.getInstance().getCurrentUnitSystem().getId());
		assertEquals("f", UnitManager.getInstance().getCurrentUnitSystem().getUnit("temperature"));
	}
}
