/*
 * Picks a current-weather provider on the weather settings screen, then saves and reloads. It
 * checks the stored preference and the provider the location manager gives for a location.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import yo.host.Host;
import yo.host.model.options.WeatherPrefs;
import yo.lib.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherSettingsActivityTest extends ScreenTest {

	@Test
	public void providerChosen() throws Exception {
		ActivityController<WeatherSettingsActivity> controller = start(WeatherSettingsActivity.class);
		WeatherSettingsActivity activity = controller.get();
		assertTrue(texts(activity.getWindow().getDecorView()).containsAll(List.of("Current weather", "Weather forecast", "Default")));
		tap(activity, "Current weather");
		// Item 2 of the current weather dialog is expected to be the yrno provider.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		controller.pause();
		saveAndReload();
		assertEquals("yrno", WeatherPrefs.getCurrentProviderId());
		// Only the current provider was picked, so the forecast provider stays unset.
		assertNull(WeatherPrefs.getForecastProviderId());
		// the default provider where a location has none of its own, as its weather requests ask
		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		assertEquals("yrno", manager.resolveCurrentProviderId("gn:2643743"));
		// The plain getter must agree with the resolving call for the same id.
		assertEquals("yrno", manager.getCurrentProviderId("gn:2643743"));
	}
}
