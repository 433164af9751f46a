/*
 * Exercises location weather and location info against a StubServer on the local host. Each test
 * gets a fresh LocationManager, while LocationInfoCollection is shared across tests. setUp builds
 * the AppHost, picks metric units and starts the server before making the manager. tearDown turns
 * off auto-updates and disposes the location before stopping the server and clearing its URL.
 * Tests drive the main looper themselves through runFor, for real-time timing, or waitFor, for
 * conditions.
 */
package yo.lib.model.location;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import rs.lib.AppHost;
import rs.lib.units.UnitManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUtil;
import yo.stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Weather and location info of locations, asked from the stand-in server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationWeatherTest {
	private StubServer myServer;
	private LocationManager myManager;
	/**
	 * The location last made by createLocation, disposed in tearDown; null when a test made none.
	 */
	private Location myLocation;

	@Before
	public void setUp() throws Exception {
		new AppHost(RuntimeEnvironment.getApplication());
		UnitManager.getInstance().select("metric");
		myServer = new StubServer();
		myServer.start();
		// Every YoServer request of this test goes to this server until tearDown sets the URL back
		// to null.
		YoServer.geti().setServerUrl(myServer.getUrl());
		myManager = new LocationManager();
	}

	@After
	public void tearDown() {
		if (myLocation != null) {
			// Auto-updates are turned off before dispose so no further reload is started once the
			// server is stopped.
			myLocation.weather.current.setAutoUpdate(false);
			myLocation.weather.forecast.setAutoUpdate(false);
			myLocation.dispose();
		}
		myServer.stop();
		YoServer.geti().setServerUrl(null);
	}

	/**
	 * Builds the JSON of a server location with latitude 50, longitude 10, a season map and the
	 * given digest, and puts it in the shared collection. The arguments are spliced into a
	 * single-quoted string, so they must not contain a single quote.
	 */
	private static void putInfo(String id, String name, String timeZone, String digest) throws Exception {
		LocationInfo info = new LocationInfo(null);
		info.readJson(new JSONObject("{landscape: 'com.yowindow.town', server: {id: '" + id + "', name: '" + name + "', latitude: '50', longitude: '10', e_time_zone: '" + timeZone + "', season_map: '03.01:spring/06.01:summer/09.01:autumn/12.01:winter', e_digest: '" + digest + "'}}"));
		LocationInfoCollection.geti().put(info);
	}

	/**
	 * The location is kept in myLocation so tearDown can dispose it.
	 */
	private Location createLocation(String id) {
		myLocation = new Location(myManager, "test");
		myLocation.setId(id);
		return myLocation;
	}

	/**
	 * Runs the main looper for ms of real time, its clock keeping pace.
	 */
	private static void runFor(long ms) throws InterruptedException {
		// runFor(500), for example, sleeps 10 ms per round and idles the looper by the real
		// milliseconds passed, so about fifty rounds move its clock by 500 ms.
		long last = System.currentTimeMillis();
		long end = last + ms;
		while (last < end) {
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/**
	 * Polls the condition, idling the main looper and sleeping 10 ms between polls. It fails with
	 * "timed out" once 5 seconds pass without the condition holding.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void homeWeatherArrivesAndShows() throws Exception {
		// The location info must be in the collection before the home id is set and applied.
		putInfo("gn:5128581", "New York City", "-5:00", "x");
		myManager.setHomeId("gn:5128581");
		myManager.apply();
		// The location is created with Location.ID_HOME instead of a fixed id, so it follows the
		// manager's home.
		final Location location = createLocation(Location.ID_HOME);
		location.weather.current.setAutoUpdate(true);
		location.weather.forecast.setAutoUpdate(true);
		// The test waits for both current weather and a forecast time range, since the moment
		// model below reads both.
		waitFor(() -> location.weather.current.weather.have && location.weather.forecast.getTimeRangeGmt() != null);

		MomentModel model = new MomentModel(location, "test");
		// With the first flag false the unit letter is left off ("4°"); below, with it true, the
		// result is "7°C".
		assertEquals("4°", WeatherUtil.formatTemperature(model.weather, false, true));
		assertEquals("Partly cloudy", SkyDescriptionLocale.get(model.weather.sky.description.getValue()));
		// seven hours on is the forecast's second six-hour interval
		model.moment.setLocalTime(new Date(model.moment.getLocalTime().getTime() + 7 * 3600 * 1000));
		// The new local time only takes effect on apply, and the weather read afterwards comes
		// from the forecast.
		model.moment.apply();
		assertEquals("7°C", WeatherUtil.formatTemperature(model.weather, true, true));
		assertEquals("Fair", SkyDescriptionLocale.get(model.weather.sky.description.getValue()));
		model.dispose();
	}

	@Test
	public void homeChangeMovesNightCheck() throws Exception {
		putInfo("gn:2643743", "London", "0:00", "x");
		LocationInfo far = new LocationInfo(null);
		far.readJson(new JSONObject("{landscape: 'com.yowindow.town', server: {id: 'gn:4036284', name: 'Alofi', latitude: '-19', longitude: '-170', e_time_zone: '-11:00'}}"));
		LocationInfoCollection.geti().put(far);
		myManager.setHomeId("gn:2643743");
		myManager.apply();
		// The location is made while London is home and the home then moves to Alofi, so the check
		// shows whether the location follows the change.
		Location location = createLocation(Location.ID_HOME);
		myManager.setHomeId("gn:4036284");
		myManager.apply();
		// Idling delivers the home-change handling before the night check.
		shadowOf(Looper.getMainLooper()).idle();
		// 2025-06-21 12:00 GMT: noon in London, before dawn at longitude -170
		assertTrue(location.isNightAtGmt(new Date(1750507200000L)));
	}

	@Test
	public void secondAskInsideExpiryUsesCache() throws Exception {
		putInfo("gn:2643743", "London", "0:00", "x");
		Location location = createLocation("gn:2643743");
		// the first ask skips the cache, which earlier tests of the same run may have filled
		final WeatherTask first = location.weather.current.reload(true);
		waitFor(first::isFinished);
		assertTrue(first.isSuccess());
		// reload(false) may use the cache. While the first answer is fresh, the task finishes
		// without a load task and the server still counts one current request.
		final WeatherTask second = location.weather.current.reload(false);
		waitFor(second::isFinished);
		assertTrue(second.isSuccess());
		assertNull(second.getLoadTask());
		// The count covers only current-weather requests, not location_info ones.
		assertEquals(1, myServer.countRequests("/server?request=current"));
		assertEquals("8°", WeatherUtil.formatTemperature(location.weather.current.weather, false));
	}

	@Test
	public void serverErrorBacksOffByTable() throws Exception {
		// the server knows Berlin but has no weather for it
		putInfo("gn:2950159", "Berlin", "1:00", "x");
		Location location = createLocation("gn:2950159");
		// With intervals {1, 2}, the first retry comes 1 s after the failed request and the next 2
		// s after the retry.
		location.weather.current.getAutoUpdater().setServerRetryIntervals(new int[] {1, 2});
		location.weather.current.setAutoUpdate(true);
		// asks at 0, 1 and 3 seconds
		waitFor(() -> myServer.countRequests("/server?request=current") == 1);
		// Trace: one request at 0.5 s, two at 1.5 s, still two at 2.5 s, three at 3.5 s. Each
		// check is half a second away from an expected request, so small timing drift does not
		// change the count.
		runFor(500);
		assertEquals(1, myServer.countRequests("/server?request=current"));
		runFor(1000);
		assertEquals(2, myServer.countRequests("/server?request=current"));
		runFor(1000);
		assertEquals(2, myServer.countRequests("/server?request=current"));
		runFor(1000);
		assertEquals(3, myServer.countRequests("/server?request=current"));
	}

	@Test
	public void changedDigestReloadsLocationInfo() throws Exception {
		// The local info starts with digest "old". A weather reload must lead to exactly one
		// location_info request that replaces that digest.
		putInfo("gn:3067696", "Prague", "1:00", "old");
		Location location = createLocation("gn:3067696");
		location.weather.current.reload(true);
		final LocationInfo info = LocationInfoCollection.geti().get("gn:3067696");
		waitFor(() -> !"old".equals(info.getServerInfo().getDigest()));
		assertEquals(1, myServer.countRequests("/server?request=location_info"));
		assertEquals("lake", info.getServerInfo().getLandscapes()[0].id);
		// The server's landscape list now starts with "lake", but the location keeps the town
		// landscape that putInfo set.
		assertEquals("com.yowindow.town", info.getLandscapeId());
	}

	@Test
	public void locationInfoByIdRoundTrips() throws Exception {
		// Loads the info straight from the server by id; the collection gets the entry only from
		// this task.
		ServerLocationInfoRequest request = new ServerLocationInfoRequest("gn:2147714");
		final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request);
		task.start();
		waitFor(task::isFinished);
		LocationInfo info = LocationInfoCollection.geti().get("gn:2147714");
		assertNotNull(info);
		assertEquals("Sydney", info.getName());
		assertEquals(11f, info.getTimeZone(), 0);
		JSONObject json = new JSONObject();
		info.writeJson(json);
		LocationInfo copy = new LocationInfo(null);
		// Writes, reads back through a JSON string and writes again. Comparing both strings
		// catches any field that readJson or writeJson loses or changes.
		assertTrue(copy.readJson(new JSONObject(json.toString())));
		JSONObject copyJson = new JSONObject();
		copy.writeJson(copyJson);
		assertEquals(json.toString(), copyJson.toString());
		assertEquals(-33.87, copy.getEarthPosition().getLatitude(), 1e-9);
		assertNotEquals(info.getServerInfo().getDigest(), null);
	}
}
