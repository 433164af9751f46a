/*
 * Runs each home-screen widget kind through its provider, with StubServer as the weather source
 * and London as home, then checks what the widget's views show. addWidget binds an id in the
 * shadow widget manager and deliver hands the update broadcast straight to the provider. waitFor
 * then pumps the main looper until the visible text contains "8°", the temperature the tests
 * expect. Configuration screens are driven through ActivityController, and shot renders a widget
 * to a PNG that isDark samples.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.units.UnitManager;

import yo.app.activity.MainActivity;
import yo.app.R;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

/**
 * Home-screen widgets against the stand-in server, London at home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	private static final String LONDON = "gn:2643743";
	private StubServer server;
	private Application app;
	private ShadowAppWidgetManager widgets;
	/**
	 * Each new widget takes ++lastId, so ids start at 101 and never repeat within a test.
	 */
	private int lastId = 100;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Metric units, so the shown temperature matches the "8°" the tests wait for.
		UnitManager.getInstance().select("metric");
		server = new StubServer();
		server.start();
		YoServer.geti().setServerUrl(server.getUrl());
		LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
		locations.setHomeId(LONDON);
		locations.apply();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Every update builds fresh views, so the tests call getViewFor again after each broadcast
		// instead of keeping an old view.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// Robolectric hands an update to every provider (they share the action): the tests hand
		// the widgets' broadcasts to their receivers
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver.getClass().getName().startsWith("yo.widget.")) app.unregisterReceiver(wrapper.broadcastReceiver);
		}
	}

	@After
	public void tearDown() throws Exception {
		// a save left running would keep later ones waiting
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		server.stop();
		YoServer.geti().setServerUrl(null);
		// Options outlives the test: the next one starts from no settings
		Options.getInstance().read(new JSONObject());
		// Clears the error that startupErrorClosesTheConfigurationScreen sets, so it does not
		// reach later configuration screens.
		Host.getInstance().startupError = null;
	}

	@Test
	public void eachKindShowsItsLocationWeather() throws Exception {
		// Each row pairs a provider with the ids of parts that must be visible and, for text
		// views, non-empty; the nano widget is checked only for its temperature.
		Object[][] kinds = {
				{NanoWidgetProvider.class, new int[0]},
				{MiniWidgetProvider.class, new int[] {R.id.location, R.id.update_time, R.id.btn_refresh}},
				{ForecastWidgetProvider.class, new int[] {R.id.forecast_header, R.id.cell_day, R.id.btn_configuration}},
				{InspectorWidgetProvider.class, new int[] {R.id.location, R.id.sky, R.id.pressure, R.id.update_time}},
				{ClockWidgetProvider.class, new int[] {R.id.clock, R.id.date, R.id.location}},
				{ClockSmallWidgetProvider.class, new int[] {R.id.clock, R.id.date}},
		};
		for (Object[] kind : kinds) {
			@SuppressWarnings("unchecked")
			final int id = addWidget((Class<? extends AppWidgetProvider>) kind[0]);
			String name = ((Class<?>) kind[0]).getSimpleName();
			// The parts are checked only once the temperature shows.
			waitFor(() -> texts(widgets.getViewFor(id)).contains("8°"));
			View view = widgets.getViewFor(id);
			// The picture is written out for inspection; the assertions below use the view, not
			// the bitmap.
			shot(view, name);
			for (int partId : (int[]) kind[1]) {
				View part = view.findViewById(partId);
				// shown walks the whole parent chain, so a visible part inside a hidden container
				// fails; the message names the kind and the part's resource name.
				assertTrue(name + " " + app.getResources().getResourceEntryName(partId), part != null && shown(part));
				if (part instanceof TextView) assertTrue(name, ((TextView) part).getText().length() > 0);
			}
		}
	}

	@Test
	public void refreshReloadsWithSpinnerAndTapOpensTheApp() throws Exception {
		final int id = addWidget(MiniWidgetProvider.class);
		waitFor(() -> texts(widgets.getViewFor(id)).contains("8°"));
		// Counts the current-weather requests so far, so the refresh must add exactly one.
		final int asked = server.countRequests("/server?request=current");
		// The click only records a broadcast, because setUp unregistered the widget receivers; the
		// next line takes it from lastBroadcast and hands it to a new WidgetRefreshReceiver.
		widgets.getViewFor(id).findViewById(R.id.btn_refresh).performClick();
		// the spinner shows before the answer is taken in
		new WidgetRefreshReceiver().onReceive(app, lastBroadcast());
		// Checked without idling, so this is the state before the server's reply is taken in.
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.progress_bar).getVisibility());
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.btn_refresh).getVisibility());
		// The spinner's hiding marks the reply as taken in; then there must be one more request
		// and the button back.
		waitFor(() -> widgets.getViewFor(id).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertEquals(asked + 1, server.countRequests("/server?request=current"));
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.btn_refresh).getVisibility());

		// A tap on the body goes to the provider, which must start the main activity with the
		// "open" action and the home location's id.
		widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
		deliver(lastBroadcast());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("open", started.getAction());
		assertEquals(Location.ID_HOME, started.getStringExtra("locationId"));
	}

	@Test
	public void forecastDayCellSelectsItsDayInPlace() throws Exception {
		final int id = addWidget(ForecastWidgetProvider.class);
		waitFor(() -> texts(widgets.getViewFor(id)).contains("8°"));
		ViewGroup cells = widgets.getViewFor(id).findViewById(R.id.forecast_cells);
		// Colour 0x40808080 marks the selected day, and the first day starts selected.
		assertEquals(0x40808080, ((ColorDrawable) cells.getChildAt(0).getBackground()).getColor());
		cells.getChildAt(1).performClick();
		// The cell's broadcast goes back to the forecast provider, which redraws with the tapped
		// day selected and the first day's colour cleared to 0.
		deliver(lastBroadcast());
		cells = widgets.getViewFor(id).findViewById(R.id.forecast_cells);
		assertEquals(0x40808080, ((ColorDrawable) cells.getChildAt(1).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) cells.getChildAt(0).getBackground()).getColor());
		shot(widgets.getViewFor(id), "ForecastWidgetProvider-day1");
		// the selected day's tap opens the app at that day
		cells.getChildAt(1).performClick();
		// No broadcast is delivered here: the tap on the now-selected cell must start the activity
		// itself, with a date extra.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("open", started.getAction());
		assertTrue(started.getStringExtra("date") != null);
	}

	@Test
	public void locationPickerMatchesEachNameToItsLocation() throws Exception {
		LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
		// Starts from an empty list, so the picker holds only what this test adds.
		locations.clear();
		// a location without info is left out of the list
		locations.add("gn:1");
		locations.add("gn:3067696");
		locations.apply();
		int id = ++lastId;
		widgets.bindAppWidgetId(id, new ComponentName(app, MiniWidgetProvider.class));
		ActivityController<? extends Activity> screen = configure(MiniWidgetConfigurationActivity.class, id, true);
		screen.get().findViewById(R.id.location_name).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, dialog.getAdapter().getCount());
		// Item 1 must be the added Prague location; its name must appear on the screen and its id
		// must be what is saved.
		dialog.clickOnItem(1);
		assertEquals("Prague", ((TextView) screen.get().findViewById(R.id.location_name)).getText().toString());
		screen.get().findViewById(R.id.create_widget_button).performClick();
		screen.pause().stop().destroy();
		// The saved options are read back by widget id after the screen has been torn down.
		assertEquals("gn:3067696", Host.getInstance().getHostModel().getWidgetSettings().getOptions(id).locationId);
	}

	@Test
	public void configurationSavesChoicesAndTheWidgetRedraws() throws Exception {
		WidgetSettings settings = Host.getInstance().getHostModel().getWidgetSettings();
		// Starts from theme 0 and a white background, so the dark theme chosen below shows in the
		// pictures.
		settings.theme = 0;
		settings.backgroundColor = Color.WHITE;
		final List<Integer> added = new ArrayList<>();
		// Records the id of each "added" event, to check that all six screens added their widget.
		Host.getInstance().getWidgetManager().onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				if ("added".equals(event.getType())) added.add(event.getExtras().getInt("extra_widget_id"));
			}
		});
		Class<?>[][] kinds = {
				{NanoWidgetProvider.class, NanoWidgetConfigurationActivity.class},
				{MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class},
				{ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class},
				{InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class},
				{ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class},
				{ClockSmallWidgetProvider.class, ClockSmallWidgetConfigurationActivity.class},
		};
		// Declared outside the loop so the last id, the small clock's, is reused for the
		// existing-widget part.
		int id = 0;
		for (Class<?>[] kind : kinds) {
			id = ++lastId;
			widgets.bindAppWidgetId(id, new ComponentName(app, kind[0]));
			ActivityController<? extends Activity> screen = configure(kind[1], id, true);
			Activity activity = screen.get();
			assertEquals(1, ((ViewGroup) activity.findViewById(R.id.preview_holder)).getChildCount());
			((RadioButton) activity.findViewById(R.id.rb_theme_dark)).performClick();
			// Create must save, return RESULT_OK and finish; destroying the controller then lets
			// the widget redraw.
			activity.findViewById(R.id.create_widget_button).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertTrue(activity.isFinishing());
			screen.pause().stop().destroy();
			final int widgetId = id;
			waitFor(() -> texts(widgets.getViewFor(widgetId)).contains("8°"));
			// isDark samples the top edge of the rendered widget, where the dark theme must show.
			assertTrue(kind[0].getSimpleName(), isDark(shot(widgets.getViewFor(id), kind[0].getSimpleName() + "-dark")));
			// No location was picked, so the widget follows home.
			assertEquals(Location.ID_HOME, settings.getOptions(id).locationId);
		}
		assertEquals(6, added.size());
		// The dark choice is stored once in Options as theme 1, not per widget.
		assertEquals(1, Options.getInstance().getJson().getJSONObject("widgets").getInt("theme"));

		// an existing widget is saved when its screen stops, keeping its own choices
		settings.getOptions(id).setShowControls(false);
		// isNew false reopens the existing small clock, whose showControls was just turned off
		// directly in its options.
		ActivityController<? extends Activity> screen = configure(kinds[5][1], id, false);
		// An existing widget has no create button, so leaving the screen is what saves.
		assertEquals(View.GONE, screen.get().findViewById(R.id.create_widget_button).getVisibility());
		((RadioButton) screen.get().findViewById(R.id.rb_theme_light)).performClick();
		screen.pause().stop().destroy();
		// Idling runs the save and redraw posted when the screen stopped; the light choice sets
		// theme back to 0 while the widget's own showControls stays off.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, settings.theme);
		assertTrue(!settings.getOptions(id).isShowControls());
		assertTrue(!isDark(shot(widgets.getViewFor(id), "ClockSmallWidgetProvider-light")));
	}

	@Test
	public void addedWidgetStartsTheUpdateServiceThatRedrawsEveryWidget() throws Exception {
		final int nano = addWidget(NanoWidgetProvider.class);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// Adding the first widget must start WidgetUpdateService, seen as the last service
		// started.
		assertEquals(WidgetUpdateService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
		final int forecast = addWidget(ForecastWidgetProvider.class);
		waitFor(() -> texts(widgets.getViewFor(nano)).contains("8°") && texts(widgets.getViewFor(forecast)).contains("8°"));
		Host.getInstance().getHostModel().getWidgetSettings().textColor = Color.RED;
		// Settings change under the live widgets: the shared text colour and the forecast widget's
		// own controls flag.
		Host.getInstance().getWidgetManager().getController(forecast).getData().getOptions().setShowControls(false);
		// The service is run by hand with startId 1, and one pass must redraw both widgets with
		// the new settings.
		Robolectric.buildService(WidgetUpdateService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.RED, ((TextView) widgets.getViewFor(nano).findViewById(R.id.temperature)).getCurrentTextColor());
		// With controls off, the configuration button is not in the forecast's views at all.
		assertEquals(null, widgets.getViewFor(forecast).findViewById(R.id.btn_configuration));
	}

	@Test
	public void startupErrorClosesTheConfigurationScreen() {
		// With a startup error set, the configuration screen must finish as soon as it is created;
		// tearDown clears the error.
		Host.getInstance().startupError = new Exception("failed start");
		Intent intent = new Intent(app, MiniWidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		assertTrue(Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void widgetMadeWhileTheAppShowsTracksItsOwnLocation() {
		// An activity is on screen while the controller is made, and the service helper must then
		// track the widget's location.
		Robolectric.buildActivity(Activity.class).setup();
		Host.getInstance().getWidgetManager().createController(app, WidgetManager.MINI, new WidgetOptions(++lastId, WidgetManager.MINI, "gn:3067696"));
		assertEquals("gn:3067696", Host.getInstance().getServiceHelper().getLocationId());
	}

	@Test
	public void forecastWidgetWithNoReportedMaxHeightKeepsItsMinHeight() throws Exception {
		// Only a min height of 80 dp is given and every other size is 0; the time row must stay
		// hidden.
		assertEquals(View.GONE, forecastTimeRow(0, 0, 80, 0));
	}

	@Test
	public void landscapeForecastWidgetUsesItsLandscapeHeight() throws Exception {
		// With the device in landscape, 250 to 400 dp wide and 80 to 200 dp high must still hide
		// the time row.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(View.GONE, forecastTimeRow(250, 400, 80, 200));
	}

	/**
	 * Adds a forecast widget of the size the launcher reports (dp); the visibility of its time row.
	 */
	private int forecastTimeRow(int minWidth, int maxWidth, int minHeight, int maxHeight) throws Exception {
		int id = ++lastId;
		ComponentName component = new ComponentName(app, ForecastWidgetProvider.class);
		widgets.bindAppWidgetId(id, component);
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		// The size options are stored before the update, so the provider can read them when it
		// draws.
		AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
		// The update goes straight to the provider, for this one id.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// Read right after deliver has idled the looper, without waiting for the weather.
		return widgets.getViewFor(id).findViewById(R.id.forecast_time_cells).getVisibility();
	}

	private ActivityController<? extends Activity> configure(Class<?> screen, int widgetId, boolean isNew) {
		// extra_new_widget tells the screen whether it creates a widget, with a create button, or
		// edits an existing one.
		Intent intent = new Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("extra_new_widget", isNew);
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup();
		return controller;
	}

	/**
	 * The background at the widget's top edge.
	 */
	private static boolean isDark(Bitmap bitmap) {
		// Samples the middle column three pixels down; dark means R+G+B below 240, an average
		// under 80, so white (765) is light and black (0) is dark.
		int color = bitmap.getPixel(bitmap.getWidth() / 2, 3);
		return Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 80;
	}

	private int addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
		int id = ++lastId;
		ComponentName component = new ComponentName(app, provider);
		widgets.bindAppWidgetId(id, component);
		// An explicit component, so deliver can build the named provider.
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
		deliver(update);
		return id;
	}

	/**
	 * Hands a broadcast to the widget provider it names.
	 */
	private void deliver(Intent intent) throws Exception {
		// Builds the receiver from the intent's component with its no-arg constructor and calls
		// onReceive directly, since setUp unregistered the widget receivers; the idle then runs
		// what it posted.
		Class<?> receiver = Class.forName(intent.getComponent().getClassName());
		((android.content.BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast() {
		// The newest broadcast, which is the one the preceding performClick sent.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 5 s; each round sleeps 10 ms of real time for background threads and
		// advances the main looper 10 ms so delayed posts run too.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static boolean shown(View view) {
		// Climbs until the parent is no longer a View, which ends past the root; any hidden
		// ancestor hides the view.
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (((View) v).getVisibility() != View.VISIBLE) return false;
		}
		return true;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden subtrees are skipped whole, so text in a GONE view never matches.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (!(view instanceof ViewGroup)) return;
		ViewGroup group = (ViewGroup) view;
		// Children are visited depth first, in order.
		for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
	}

	/**
	 * Lays the widget out at 300x150 dp and writes its picture to target/widgets.
	 */
	private static Bitmap shot(View view, String name) throws Exception {
		float density = view.getResources().getDisplayMetrics().density;
		// 300x150 dp in pixels, e.g. 600x300 at density 2; both sides are measured EXACTLY before
		// layout and draw.
		int width = Math.round(300 * density);
		int height = Math.round(150 * density);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and each run overwrites the file of that
		// name.
		new File("target/widgets").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/widgets/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returned so isDark can sample the drawn picture.
		return bitmap;
	}
}
