/*
 * Runs MainActivity's main screen end to end: startup, the HUD buttons and more menu, intents
 * delivered after start, organizer results, right-to-left layout and the tilt sensor. setUp
 * selects metric units, clears FileProvider's static root cache and starts the server. The
 * activity is built only in start(), so a test can first change what startup reads: installed
 * packages, the sanity error, the text direction, sensors or parallax. start() builds and resumes
 * the activity, runs the app for 2000 ms and keeps the HUD. tearDown destroys the activity, waits
 * for the settings save, stops the server, clears the server URL and puts Strings.isRtl back,
 * since that flag is static.
 */
package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.v4.content.FileProvider;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Map;

import rs.lib.controls.Button;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.locale.Strings;
import rs.lib.units.UnitManager;

import yo.app.AppLauncher;
import yo.app.R;
import yo.app.YoApp;
import yo.app.hud.Hud;
import yo.host.Host;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.Options;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.model.server.YoServer;
import yo.lib.radar.RadarActivity;
import yo.lib.stage.landscape.Landscape;
import yo.stub.server.StubServer;

/**
 * The main screen started against the stand-in server, London at home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
	private StubServer myServer;
	/**
	 * Set by start() or by a test that builds the activity itself; tearDown uses it, so every test
	 * must set it.
	 */
	private ActivityController<MainActivity> myController;
	private Hud myHud;

	@Before
	public void setUp() throws Exception {
		UnitManager.getInstance().select("metric");
		// FileProvider keeps the storage roots of the first test that shared; each test has its own
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		myServer = AppLauncher.startServer("gn:2643743");
	}

	private void start() throws Exception {
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		AppLauncher.runFor(2000);
		// Read after the 2000 ms run so the HUD already shows the loaded weather.
		myHud = AppLauncher.getApp(myController.get()).getAppView().hud;
	}

	@After
	public void tearDown() throws Exception {
		myController.pause().stop().destroy();
		// the settings are saved on destroy: the save ends before the next test
		AppLauncher.runFor(500);
		myServer.stop();
		YoServer.geti().setServerUrl(null);
		// Static flag; left set, it would mirror the layout in later tests.
		Strings.isRtl = false;
	}

	@Test
	public void startShowsHomeWeatherAndButtonsOpenOrganizers() throws Exception {
		start();
		// The splash view is gone once startup has finished.
		assertEquals(View.GONE, myController.get().findViewById(R.id.splash_view).getVisibility());
		// the free edition: the upgrade prompt's check does not find the app itself
		assertEquals("yo.app.free", myController.get().getPackageName());
		// findText looks up the text of the HUD element with the given name.
		assertEquals("London", AppLauncher.findText(myHud, "location-button"));
		assertEquals("8°", AppLauncher.findText(myHud, "weather-state"));

		// The bar's locationButton field is the one that opens the landscape organizer, as the
		// started intent shows.
		Button landscapeButton = myHud.getButtonBarController().getBar().locationButton;
		AppLauncher.tap(landscapeButton, landscapeButton.getWidth(), landscapeButton.getHeight());
		Intent intent = shadowOf(myController.get()).getNextStartedActivity();
		assertEquals(LandscapeOrganizerActivity.class.getName(), intent.getComponent().getClassName());
		// The organizer gets the current landscape as the selection and the list of landscape ids.
		assertEquals("com.yowindow.sky", intent.getStringExtra("selectedLandscapeId"));
		assertTrue(intent.getStringArrayListExtra("ids").contains("com.yowindow.village"));

		// The top bar's button opens the location organizer with the home entry selected.
		Button locationButton = myHud.getTopBar().getButton();
		AppLauncher.tap(locationButton, locationButton.getWidth(), locationButton.getHeight());
		intent = shadowOf(myController.get()).getNextStartedActivity();
		assertEquals(LocationOrganizerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("#home", intent.getStringExtra("selectedId"));
		assertTrue(intent.getStringArrayListExtra("ids").contains("gn:5128581"));
	}

	@Test
	public void startOffersToRemoveTheFreeEditionWhenTheFullOneIsInstalled() throws Exception {
		// A package named yo.app added to the shadow package manager is what the startup check
		// finds as the full edition.
		PackageInfo full = new PackageInfo();
		full.packageName = "yo.app";
		shadowOf(Host.getInstance().getPackageManager()).installPackage(full);
		start();
		// The prompt is the latest dialog once setup has run.
		assertEquals("The full version is installed.\nRemove the free version?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void unitSystemSavedInSettingsShowsInTheHud() throws Exception {
		start();
		// as the units screen saves; no weather load in between
		UnitManager.getInstance().select("us");
		Options.getMainInstance().apply();
		// The same weather in Fahrenheit: 8 °C is 8 × 9 / 5 + 32 = 46.4 °F, shown as 46°.
		assertEquals("46°", AppLauncher.findText(myHud, "weather-state"));
		assertTrue(AppLauncher.findText(myHud, "secondary-panel").endsWith(" mph"));
	}

	@Test
	public void failedSanityCheckShowsWhyInsteadOfTheScene() throws Exception {
		// Set before the activity is built, because the sanity check runs during startup.
		Host.getInstance().sanityCheckError = new Exception("The app's files folder is not available");
		// Built directly rather than through start(), since the failing startup has no HUD to
		// keep.
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("YoWindow cannot be launched", shadowOf(dialog).getTitle());
		// No main content view means the scene was never set up.
		assertNull(myController.get().findViewById(R.id.main_content));
	}

	@Test
	public void referrerNameWithoutSchemeIsNoWebLink() throws Exception {
		start();
		// A referrer name with no URI scheme must not be handled as a link; the location button
		// still shows the home location.
		myController.newIntent(new Intent().putExtra(Intent.EXTRA_REFERRER_NAME, "yo.app.widget"));
		assertEquals("London", AppLauncher.findText(myHud, "location-button"));
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp-xhdpi")
	public void rightToLeftCompactLayoutMirrorsTitleAndMomentPanel() throws Exception {
		// Set before start, because the layout is computed when the HUD is built.
		Strings.isRtl = true;
		start();
		Button last = myHud.getButtonBarController().getBar().locationButton;
		// Mirrored: the top bar's button starts exactly where the bar's last button ends on its
		// right.
		assertEquals(last.getX() + last.getWidth(), myHud.getTopBar().getButton().getX(), 0);
		for (DisplayObject child : myHud.children) {
			// In the info-flow container, the first child sits at the HUD's side margin.
			if ("info-flow".equals(child.name)) assertEquals(myHud.sideMargin, ((DisplayObjectContainer) child).getChildAt(0).getX(), 0);
		}
	}

	@Test
	public void openIntentSwitchesLocationAndKeepsTheDayInItsZone() throws Exception {
		myServer.stop();
		// The server is restarted with another location id so the app starts in a different home
		// location.
		myServer = AppLauncher.startServer("gn:5368361");
		start();
		Intent intent = new Intent("open");
		intent.putExtra("locationId", "gn:1850147");
		// The "open" action carries a location id and a plain calendar date.
		intent.putExtra("date", "2031-03-05");
		myController.newIntent(intent);
		// Lets the new location's data load before the HUD is read.
		AppLauncher.runFor(2000);
		assertEquals("Tokyo", AppLauncher.findText(myHud, "location-button"));
		// 2031-03-05 falls on a Wednesday, and the panel shows that same date in the new
		// location's zone, not shifted by the time difference from the start location.
		assertEquals("Wed, 5 Mar", AppLauncher.findText(myHud, "moment-panel"));
	}

	@Test
	public void backTogglesTheDebugPanelWhenTheOptionIsOn() throws Exception {
		start();
		// Turned on only around the back press, then turned off before the assertion so the static
		// option does not carry into later tests.
		DebugOptions.setPanelVisible(true);
		myController.get().onBackPressed();
		AppLauncher.runFor(500);
		DebugOptions.setPanelVisible(false);
		// The panel stays visible after the option is switched off; only back toggles it.
		assertTrue(myHud.debugPanel.isVisible());
	}

	@Test
	public void locationOrganizerResultSwitchesTheHud() throws Exception {
		start();
		Button locationButton = myHud.getTopBar().getButton();
		AppLauncher.tap(locationButton, locationButton.getWidth(), locationButton.getHeight());
		Intent started = shadowOf(myController.get()).getNextStartedActivity();
		assertEquals(LocationOrganizerActivity.class.getName(), started.getComponent().getClassName());
		// The result carries the same ids and geoLocationInfo the organizer was started with, so
		// only the selection changes.
		Intent result = new Intent();
		result.putExtra("selectedId", "gn:5128581");
		result.putExtra("homeId", "gn:2643743");
		result.putExtra("geoLocationEnabled", false);
		result.putStringArrayListExtra("ids", started.getStringArrayListExtra("ids"));
		result.putExtra("geoLocationInfo", started.getSerializableExtra("geoLocationInfo"));
		// receiveResult delivers the result to the activity for the request that started this
		// intent.
		shadowOf(myController.get()).receiveResult(started, Activity.RESULT_OK, result);
		AppLauncher.runFor(2000);
		assertEquals("New York City", AppLauncher.findText(myHud, "location-button"));
	}

	@Test
	public void menuListsActionsAndEachStartsItsScreen() throws Exception {
		start();
		// Storage is granted so the share item writes its screenshot and starts a chooser.
		shadowOf(myController.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A resolver for mailto lets the last item find an email client and start its chooser.
		shadowOf(myController.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
				ShadowResolveInfo.newResolveInfo("Mail", "mail.app", "mail.app.Compose"));
		// One entry per menu item index: the started component's class name, or the action when
		// the intent has no component, or the dialog title when no activity starts (index 3).
		String[] expected = {SettingsActivity.class.getName(), Intent.ACTION_CHOOSER, RadarActivity.class.getName(), "Select widget to add",
				LocationOrganizerActivity.class.getName(), Intent.ACTION_VIEW, Intent.ACTION_CHOOSER};
		Button moreButton = myHud.getButtonBarController().getBar().moreButton;
		for (int i = 0; i < expected.length; i++) {
			// The menu is reopened on each pass because clicking an item closes it.
			AppLauncher.tap(moreButton, moreButton.getWidth(), moreButton.getHeight());
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(7, shadowOf(menu).getItems().length);
			assertEquals("Settings", shadowOf(menu).getItems()[0]);
			shadowOf(menu).clickOnItem(i);
			AppLauncher.runFor(500);
			Intent started = shadowOf(myController.get()).getNextStartedActivity();
			// No started activity means the item opened a dialog instead.
			if (started == null) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertNotSame(menu, dialog);
				assertEquals(expected[i], shadowOf(dialog).getTitle());
				// Dismissed so the next pass's latest dialog is the new menu.
				dialog.dismiss();
			}
			else {
				assertEquals(expected[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
				// Item 5 opens the store page of the yo.app.free package.
				if (i == 5) assertEquals("https://play.google.com/store/apps/details?id=yo.app.free", started.getDataString());
			}
		}
	}

	@Test
	public void tiltMovesTheLandOnlyWithParallaxOn() throws Exception {
		// The rotation vector sensor is added before start so the app finds it when it registers
		// for sensor events.
		SensorManager sensors = (SensorManager) Host.getInstance().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(sensor);
		// Parallax is off when the scene is first built.
		GeneralPrefs.setParallaxEnabled(false);
		start();
		YoApp app = AppLauncher.getApp(myController.get());
		Landscape landscape = app.getAppView().getStage().getLandscape();
		// a tilt of 0.4 radians about y
		SensorEvent tilt = SensorEventBuilder.newBuilder(sensor, new float[] {0, 0.2f, 0}).build();
		shadowOf(sensors).sendSensorEventToListeners(tilt);
		AppLauncher.runFor(100);
		// With parallax off the tilt must leave the land's projected shift at exactly 0.
		assertEquals(0, landscape.projectShiftAtDistance(500, 1).y, 0);

		// back from the settings with parallax on
		GeneralPrefs.setParallaxEnabled(true);
		// updateScene re-reads the settings as it does after the settings screen closes.
		app.getSceneController().updateScene();
		shadowOf(sensors).sendSensorEventToListeners(tilt);
		AppLauncher.runFor(100);
		// assertNotEquals with delta 1 fails if the shift is within 1 of 0, so the tilt must move
		// the land by more than 1.
		assertNotEquals(0, landscape.projectShiftAtDistance(500, 1).y, 1);
	}
}
