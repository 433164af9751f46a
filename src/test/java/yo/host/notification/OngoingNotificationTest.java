/*
 * Checks the ongoing notification service for the home location's weather, using a StubServer and
 * metric units. turnOn enables the setting the way the settings screen does, builds the service
 * from the start intent the app sent, and polls until the collapsed view shows the temperature.
 * The views are read by applying the notification's RemoteViews into real views. The tests cover
 * the basic content, the forecast row (full version only), selecting a cell, opening the app from
 * the selected cell, ignoring another package's broadcast, and removal when the setting is turned
 * off.
 */
package yo.host.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import rs.lib.time.Clock;
import rs.lib.units.UnitManager;

import yo.app.R;
import yo.app.service.OngoingNotificationService;
import yo.host.Host;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ongoing notification of the home location's weather (New York from the stand-in server:
 * 4°, partly cloudy), switched on and off through the settings as the settings screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {
	private final Application myApp = RuntimeEnvironment.getApplication();
	private final NotificationManager myManager = (NotificationManager) myApp.getSystemService(Context.NOTIFICATION_SERVICE);
	private StubServer myServer;
	private ServiceController<OngoingNotificationService> myService;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, and the shared YoServer is pointed at it until tearDown
		// clears the URL.
		myServer = new StubServer();
		myServer.start();
		YoServer.geti().setServerUrl(myServer.getUrl());
		// Metric units make the expected temperature text read "4°".
		UnitManager.getInstance().select("metric");
		LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
		locations.setHomeId("gn:5128581");
		locations.apply();
		// Disabling first and clearing the recorded service starts means turnOn's
		// getNextStartedService sees only the start caused by its own enable.
		setEnabled(false);
		shadowOf(myApp).clearStartedServices();
	}

	@After
	public void tearDown() throws Exception {
		// myService is null when turnOn was never called, or when turningOffRemovesIt has already
		// destroyed the service.
		if (myService != null) myService.destroy();
		myServer.stop();
		YoServer.geti().setServerUrl(null);
		// Idles for 200 ms after everything is stopped, so that work posted while shutting down
		// runs within this test.
		run(200);
	}

	private static void setEnabled(boolean enabled) {
		NotificationSettings.setEnabled(enabled);
		// Setting the flag alone is not enough; applying the main Options is what starts or stops
		// the service.
		Options.getMainInstance().apply();
	}

	/**
	 * Switches the setting on, runs the service the app asked for, waits for the weather.
	 */
	private Notification turnOn() throws Exception {
		setEnabled(true);
		Intent intent = shadowOf(myApp).getNextStartedService();
		assertEquals(OngoingNotificationService.class.getName(), intent.getComponent().getClassName());
		// startCommand passes flags 0 and start id 1.
		myService = Robolectric.buildService(OngoingNotificationService.class, intent).create().startCommand(0, 1);
		// The notification is first posted before the weather arrives, so this polls until the
		// collapsed view's temperature reads "4°".
		waitFor(() -> "4°".equals(text(show(notification().contentView), R.id.temperature)));
		return notification();
	}

	private Notification notification() {
		// Id 30 is the id the service posts under, which turningOnPostsHomeWeather checks against
		// its foreground id.
		return shadowOf(myManager).getNotification(30);
	}

	private View show(android.widget.RemoteViews views) {
		// RemoteViews.apply inflates the layout under a throwaway parent, so its TextViews can be
		// read.
		return views.apply(myApp, new FrameLayout(myApp));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private ViewGroup cells(Notification n) {
		return (ViewGroup) show(n.bigContentView).findViewById(R.id.forecast_cells);
	}

	private static int background(View cell) {
		// Assumes the cell's background is a ColorDrawable. Unselected cells are expected to
		// report color 0.
		return ((ColorDrawable) cell.getBackground()).getColor();
	}

	/**
	 * Idles the main looper in 10 ms steps until ms of wall-clock time have passed, with no
	 * condition to stop early.
	 */
	private static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			// Fails with "timed out" once 5 s have passed and the condition is still false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void turningOnPostsHomeWeather() throws Exception {
		Notification n = turnOn();
		assertEquals(30, shadowOf(myService.get()).getLastForegroundNotificationId());
		assertEquals("prima", n.getChannelId());
		assertEquals("Partly cloudy. New York City", text(show(n.contentView), R.id.top));
		assertEquals(R.drawable.t4, n.getSmallIcon().getResId());
	}

	@Test
	public void forecastRowOnlyInFullVersion() throws Exception {
		// In the free version the notification has no big view. After switching to full and
		// applying Options, it is re-posted with at least two forecast cells, the first labelled
		// "Today" at 4°.
		assertNull(turnOn().bigContentView);
		Host.getInstance().getHostModel().getHostState().setFullVersion(true);
		Options.getMainInstance().apply();
		ViewGroup cells = cells(notification());
		assertTrue(cells.getChildCount() >= 2);
		assertEquals("Today", text(cells.getChildAt(0), R.id.cell_day));
		assertEquals("4°", text(cells.getChildAt(0), R.id.cell_temperature));
	}

	@Test
	public void cellBroadcastSelectsCell() throws Exception {
		Host.getInstance().getHostModel().getHostState().setFullVersion(true);
		turnOn();
		// The first cell starts out highlighted. Clicking the second sends the cell broadcast, and
		// after 50 ms the rebuilt view has the highlight on cell 1 and background 0 on cell 0.
		assertEquals(0xFF658AA4, background(cells(notification()).getChildAt(0)));
		cells(notification()).getChildAt(1).performClick();
		run(50);
		ViewGroup cells = cells(notification());
		assertEquals(0, background(cells.getChildAt(0)));
		assertEquals(0xFF658AA4, background(cells.getChildAt(1)));
	}

	@Test
	public void selectedCellOpensApp() throws Exception {
		Host.getInstance().getHostModel().getHostState().setFullVersion(true);
		turnOn();
		// Clicking the cell that is already selected opens MainActivity instead, with action
		// "open", location "#home" and a date that Clock.parseDate can read.
		cells(notification()).getChildAt(0).performClick();
		Intent intent = shadowOf(myApp).getNextStartedActivity();
		assertEquals("yo.app.activity.MainActivity", intent.getComponent().getClassName());
		assertEquals("open", intent.getAction());
		assertEquals("#home", intent.getStringExtra("locationId"));
		assertNotNull(Clock.parseDate(intent.getStringExtra("date")));
	}

	@Test
	public void otherAppsBroadcastIsNotReceived() throws Exception {
		turnOn();
		PackageInfo other = new PackageInfo();
		other.packageName = "other.app";
		shadowOf(myApp.getPackageManager()).installPackage(other);
		// The broadcast comes from another installed package's context, so the test expects no
		// activity start from it.
		myApp.createPackageContext("other.app", 0).sendBroadcast(new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED"));
		run(50);
		assertNull(shadowOf(myApp).getNextStartedActivity());
	}

	@Test
	public void turningOffRemovesIt() throws Exception {
		turnOn();
		setEnabled(false);
		// Disabling asks for the service to stop. Destroying it is what removes notification 30,
		// and myService is cleared so that tearDown does not destroy it twice.
		assertEquals(OngoingNotificationService.class.getName(), shadowOf(myApp).getNextStoppedService().getComponent().getClassName());
		myService.destroy();
		myService = null;
		assertNull(notification());
	}
}
