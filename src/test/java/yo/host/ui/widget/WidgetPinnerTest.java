/*
 * Starts the main screen against a local StubServer with London as home and opens the widget
 * picker through WidgetPinner. The test then does the launcher's part: it binds a widget id, sends
 * the provider an update and broadcasts pin success. setUp prepares units, server and home
 * location before the activity is built. tearDown stops the activity before the server, clears the
 * server URL and resets Options so the next test starts clean. The test checks the picker's six
 * titles, the landscape copied into the pinned widget and the confirmation toast.
 */
package yo.host.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.units.UnitManager;

import yo.app.AppLauncher;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;
import yo.widget.forecast.ForecastWidgetProvider;

/**
 * "Add widget" on the main screen, the stand-in server giving London's weather.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetPinnerTest {
	private StubServer server;
	private ActivityController<MainActivity> screen;

	@Before
	public void setUp() throws Exception {
		AppLauncher.copyBitmapOnMainThread();
		UnitManager.getInstance().select("metric");
		server = new StubServer();
		server.start();
		// The URL must be set before MainActivity is built so its first requests reach this
		// server.
		YoServer.geti().setServerUrl(server.getUrl());
		LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
		locations.setHomeId("gn:2643743");
		// The home id is set first and takes effect through apply.
		locations.apply();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		// Two seconds of real time, with the looper clock kept in step, give the start-up work
		// time to finish before a test runs.
		runFor(2000);
	}

	@After
	public void tearDown() throws Exception {
		// A short run lets pending main-thread work end before the activity is destroyed.
		runFor(200);
		screen.pause().stop().destroy();
		server.stop();
		// Clearing the URL keeps later tests from sending requests to the stopped server.
		YoServer.geti().setServerUrl(null);
		// Options outlives the test: the next one starts from no settings
		Options.getInstance().read(new JSONObject());
	}

	@Test
	public void pickerOffersSixKindsAndThePinnedWidgetGetsTheLandscape() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The picker is tested on the path where the launcher supports pinning.
		shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
		MainFragment fragment = (MainFragment) screen.get().getFragment();
		new WidgetPinner(fragment).showPicker();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Adapter adapter = shadowOf(dialog).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each title is read from the row view the adapter builds, so the check covers what
			// the user sees.
			titles.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(Arrays.asList("Nano widget", "Mini widget", "Forecast widget", "Inspector widget", "Clock widget", "Small clock widget"), titles);
		// Item 2 is the forecast widget, third in the list just checked.
		shadowOf(dialog).clickOnItem(2);

		// the launcher binds the new widget, updates it and reports the pin
		int widgetId = 7;
		ComponentName provider = new ComponentName(app, ForecastWidgetProvider.class);
		// Widget id 7 is bound to the forecast provider before the update intent carrying the same
		// id is delivered.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
		new ForecastWidgetProvider().onReceive(app, update);
		Intent pinned = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS").setPackage(app.getPackageName());
		app.sendBroadcast(pinned.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		// Idling the main looper delivers the pin broadcast and the work it posts before the
		// assertions run.
		shadowOf(Looper.getMainLooper()).idle();

		String landscapeId = fragment.getHostController().getAppView().getStage().getLandscape().info.getId();
		assertTrue(landscapeId != null);
		// The landscape shown on the main stage must be stored in the new widget's options under
		// its id.
		assertEquals(landscapeId, Host.getInstance().getHostModel().getWidgetSettings().getOptions(widgetId).landscapeId);
		assertEquals("Widget added to the desktop", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Steps the main looper in real-time slices of about 10 ms and advances its clock by the time
	 * that actually passed, so timed messages fire as in a running app. For example, runFor(2000)
	 * is about 200 slices.
	 */
	private static void runFor(long ms) throws InterruptedException {
		long last = System.currentTimeMillis();
		long end = last + ms;
		while (last < end) {
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}
}
