/*
 * Robolectric tests start the location organizer, search and properties activities with explicit
 * extras, then check the result Intent each one finishes with. A local StubServer is started per
 * test and its URL is put in YoServer, so search and weather requests reach it. Extras are filled
 * from the Host's LocationManager, and LocationInfoCollection.geti() is checked afterwards for
 * what the screens stored. List rows are read only after forcing a layout, and asynchronous
 * results are polled with a 5-second limit. Screens are also drawn to PNG files under
 * target/shots.
 */
package yo.host.ui.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import rs.lib.locale.Strings;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.weather.ProviderAdapter;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three location screens, started with the extras MainFragment sends, against the stand-in
 * server; each returns what MainFragment.onActivityResult reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocationScreensTest {
	/**
	 * This per-test server's URL is installed in setUp and cleared in tearDown.
	 */
	private StubServer myServer;
	/**
	 * This is the Host's location manager; the extras passed to the screens are read from it.
	 */
	private LocationManager myManager;

	@Before
	public void setUp() throws Exception {
		myServer = new StubServer();
		myServer.start();
		// The URL is set before any activity reads a server or search URL from YoServer.
		YoServer.geti().setServerUrl(myServer.getUrl());
		myManager = Host.getInstance().getHostModel().getLocationManager();
	}

	@After
	public void tearDown() {
		myServer.stop();
		YoServer.geti().setServerUrl(null);
	}

	@Test
	public void organizerRemovesSetsHomeAddsAndSelects() throws Exception {
		// Home is set on the manager first, so that the home and id extras copied below put this
		// location on the first row.
		myManager.setHomeId("gn:3067696");
		Intent intent = new Intent();
		intent.putExtra("serverScriptUrl", YoServer.geti().getServerScriptUrl());
		intent.putExtra("geoLocationInfo", myManager.getGeoLocationInfo());
		intent.putExtra("selectOnChoice", true);
		intent.putExtra("selectedId", myManager.getSelectedId());
		intent.putStringArrayListExtra("ids", myManager.getIds());
		intent.putExtra("homeId", myManager.getHomeId());
		// Geo location starts off; the geo_location tap later turns it on, and the result's
		// geoLocationEnabled extra confirms it.
		intent.putExtra("geoLocationEnabled", false);
		// setClass fills in the component, since the Intent was built without one.
		LocationOrganizerActivity activity = Robolectric.buildActivity(LocationOrganizerActivity.class, intent.setClass(Host.getInstance(), LocationOrganizerActivity.class)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Home (Prague), New York City, Innsbruck, Tokyo, Los Angeles, London
		assertEquals("Home", text(row(list, 0), R.id.home_mark));
		assertEquals("Prague", text(row(list, 0), R.id.name));
		// Removing row 3 (Tokyo in the listed order) before setting home on row 2 leaves Innsbruck
		// at row 2 when its button is tapped.
		row(list, 3).findViewById(R.id.remove).performClick();
		row(list, 2).findViewById(R.id.set_home).performClick();
		// Setting home moves Innsbruck to row 0, where the home mark is shown.
		assertEquals("Innsbruck", text(row(list, 0), R.id.name));

		activity.findViewById(R.id.add).performClick();
		// Add starts the search screen for a result, and the server URL it passes is the local
		// server plus /search.
		Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(myServer.getUrl() + "/search", search.getStringExtra("extraServerUrl"));
		// Returning an id, as the search screen does, adds that location; it appears last in the
		// result's ids.
		shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", "gn:1850147"));
		activity.findViewById(R.id.geo_location).performClick();
		// the device's location is not known yet: home stands for it
		assertEquals("Current location", text(row(list, 0), R.id.home_mark));
		assertEquals("Innsbruck", text(row(list, 0), R.id.name));
		shot(activity.getWindow().getDecorView(), "location_organizer");

		// Row 0 is home and the following rows follow the returned ids, so row 2 is the second id,
		// gn:5128581. With selectOnChoice set, tapping it finishes the activity and returns that
		// id as selectedId.
		list.performItemClick(row(list, 2), 2, 2);
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("gn:5128581", result.getStringExtra("selectedId"));
		// Innsbruck's id is now home and is left out of ids, while Prague, the former home, heads
		// the list.
		assertEquals("gn:2775220", result.getStringExtra("homeId"));
		assertTrue(result.getBooleanExtra("geoLocationEnabled", false));
		// Four of the original entries remain after Tokyo's removal, and the id returned from
		// search comes last.
		assertEquals(Arrays.asList("gn:3067696", "gn:5128581", "gn:5368361", "gn:2643743", "gn:1850147"), result.getStringArrayListExtra("ids"));
		assertNotNull(result.getSerializableExtra("geoLocationInfo"));
	}

	/**
	 * A search for "new" lists two places; picking one finishes with its id and name and stores
	 * its info in LocationInfoCollection.
	 */
	@Test
	public void searchFindsAndLoadsTheChosenPlace() throws Exception {
		final LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, searchIntent("new")).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		// Results arrive asynchronously, so the list count is polled rather than read once.
		waitFor(() -> list.getCount() == 2);
		// getItemAtPosition returns the row's display string, the name followed by the country.
		assertEquals("Newark, United States", list.getItemAtPosition(1));
		shot(activity.getWindow().getDecorView(), "location_search");
		list.performItemClick(row(list, 1), 1, 1);
		// The activity loads the chosen place before it finishes, so finishing is awaited rather
		// than checked right after the click.
		waitFor(activity::isFinishing);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("gn:5106834", result.getStringExtra("extraLocationId"));
		assertEquals("Newark", result.getStringExtra("extraName"));
		// initialHomeSearch comes back unchanged from the starting Intent.
		assertTrue(result.getBooleanExtra("initialHomeSearch", false));
		// The loaded info is kept in the LocationInfoCollection singleton, where the caller can
		// look it up by id.
		assertEquals("Newark", LocationInfoCollection.geti().get("gn:5106834").getName());
	}

	/**
	 * With a null query, the screen prompts without contacting the server; a query with no match
	 * shows a message quoting it.
	 */
	@Test
	public void emptySearchAndNoMatchSaySo() throws Exception {
		LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, searchIntent(null)).setup().get();
		final TextView message = (TextView) activity.findViewById(R.id.message);
		assertEquals("Type the name of a place to search for.", message.getText().toString());
		// Zero requests to /search shows that the empty query was never sent.
		assertEquals(0, myServer.countRequests("/search"));
		((TextView) activity.findViewById(R.id.query)).setText("Atlantis");
		// The search runs asynchronously, so the message is polled until it changes.
		activity.findViewById(R.id.search).performClick();
		waitFor(() -> message.getText().toString().startsWith("No place"));
		assertEquals("No place found for “Atlantis”.", message.getText().toString());
		shot(activity.getWindow().getDecorView(), "location_search_nothing");
	}

	/**
	 * For one location, a current weather provider is picked from the dialog, and the location is
	 * then deleted, which finishes the activity with the deleted flag set.
	 */
	@Test
	public void propertiesPickProviderAndDelete() throws Exception {
		String id = "gn:2775220";
		Intent intent = new Intent(Host.getInstance(), LocationPropertiesActivity.class);
		intent.putExtra("id", id);
		// The defaults come from the manager, and the label check below expects the current one to
		// resolve to metar.
		intent.putExtra("defaultCurrentProviderId", myManager.resolveCurrentProviderId(id));
		intent.putExtra("defaultForecastProviderId", myManager.resolveForecastProviderId(id));
		intent.putExtra("isGeoLocation", false);
		intent.putExtra("isNight", true);
		intent.putExtra("canDelete", true);
		intent.putExtra("geoLocationInfo", myManager.getGeoLocationInfo());
		LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
		assertEquals("Innsbruck", text(activity.getWindow().getDecorView(), R.id.name));
		assertEquals("Default: " + WeatherManager.getProviderName("metar"), text(activity.getWindow().getDecorView(), R.id.current_provider));
		shot(activity.getWindow().getDecorView(), "location_properties");

		// Tapping current weather opens a provider dialog whose rows fill in their temperatures
		// asynchronously.
		activity.findViewById(R.id.current_weather).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView list = dialog.getListView();
		// Innsbruck is clear: at night the moon icon shows beside the temperature
		waitFor(() -> text(row(list, 0), R.id.temperature).length() != 0);
		ImageView icon = (ImageView) row(list, 0).findViewById(R.id.icon);
		// getCreatedFromResId tells which drawable resource the icon was made from.
		assertEquals(R.drawable.weather_icons_color_large_02, shadowOf(icon.getDrawable()).getCreatedFromResId());
		shot(dialog.getWindow().getDecorView(), "weather_provider_dialog");
		// The yrno row is found by id, so the test does not depend on provider order; the loop
		// assumes a yrno entry exists.
		int yrno = 0;
		while (!"yrno".equals(((ProviderAdapter.ProviderItem) list.getItemAtPosition(yrno)).id)) yrno++;
		list.performItemClick(row(list, yrno), yrno, yrno);
		// Idling lets the dialog dismiss and the label update before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Choosing a provider writes it to the shared LocationInfoCollection entry for this id.
		assertEquals("yrno", LocationInfoCollection.geti().get(id).getCurrentProviderId());
		assertEquals(WeatherManager.getProviderName("yrno"), text(activity.getWindow().getDecorView(), R.id.current_provider));

		activity.findViewById(R.id.delete).performClick();
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(id, result.getStringExtra("id"));
		assertTrue(result.getBooleanExtra("isDeleted", false));
		// With a default of true, the assertion passes only if the extra is present and false.
		assertFalse(result.getBooleanExtra("isGeoLocation", true));
		assertNotNull(result.getSerializableExtra("geoLocationInfo"));
		// The provider is reset on the shared entry, so later tests see this location's default
		// again.
		LocationInfoCollection.geti().get(id).setCurrentProviderId(null);
	}

	/**
	 * The query extra may be null, which gives the empty-search case; the search URL is read from
	 * YoServer's locationServerUrl.
	 */
	private static Intent searchIntent(String query) {
		Intent intent = new Intent(Host.getInstance(), LocationSearchActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		intent.putExtra("extraServerUrl", YoServer.geti().locationServerUrl);
		intent.putExtra("extraLanguage", Strings.getServerLanguage(Strings.getLocale()));
		intent.putExtra("initialHomeSearch", true);
		return intent;
	}

	/**
	 * The list's row at a position, laid out.
	 */
	private static View row(ListView list, int position) {
		// Idling first applies pending adapter changes. Measuring and laying out at the list's
		// current size then makes the children current. The position is turned into a child index
		// by subtracting the first visible position, and getChildAt returns null for a row outside
		// the visible range.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round runs only what is already due on the main looper, then sleeps 10 ms; the
		// assertion fails after 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static void shot(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// mkdirs creates target/shots when it is missing, and its return value is ignored because
		// the directory may already exist.
		new File("target/shots").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/shots/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
