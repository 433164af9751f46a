package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rs.lib.units.UnitManager;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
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
	private int lastId = 100;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		UnitManager.getInstance().select("metric");
		server = new StubServer();
		server.start();
		YoServer.geti().setServerUrl(server.getUrl());
		LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
		locations.setHomeId(LONDON);
		locations.apply();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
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
	}

	@Test
	public void eachKindShowsItsLocationWeather() throws Exception {
		Object[][] kinds = {
				{NanoWidgetProvider.class, new int[0]},
				{MiniWidgetProvider.class, new int[] {R.id.location_name, R.id.update_time, R.id.btn_refresh}},
				{ForecastWidgetProvider.class, new int[] {R.id.forecast_header, R.id.cell_day, R.id.btn_configuration}},
				{InspectorWidgetProvider.class, new int[] {R.id.location_name, R.id.sky, R.id.pressure, R.id.update_time}},
				{ClockWidgetProvider.class, new int[] {R.id.clock, R.id.date, R.id.location_name}},
				{ClockSmallWidgetProvider.class, new int[] {R.id.clock, R.id.date}},
		};
		for (Object[] kind : kinds) {
			@SuppressWarnings("unchecked")
			final int id = addWidget((Class<? extends AppWidgetProvider>) kind[0]);
			String name = ((Class<?>) kind[0]).getSimpleName();
			waitFor(() -> texts(widgets.getViewFor(id)).contains("8°"));
			View view = widgets.getViewFor(id);
			shot(view, name);
			for (int partId : (int[]) kind[1]) {
				View part = view.findViewById(partId);
				assertTrue(name + " " + app.getResources().getResourceEntryName(partId), part != null && shown(part));
				if (part instanceof TextView) assertTrue(name, ((TextView) part).getText().length() > 0);
			}
		}
	}

	private int addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
		int id = ++lastId;
		ComponentName component = new ComponentName(app, provider);
		widgets.bindAppWidgetId(id, component);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
		deliver(update);
		return id;
	}

	/**
	 * Hands a broadcast to the receiver it names (Robolectric would hand it to every widget
	 * provider: they share the update action).
	 */
	private void deliver(Intent intent) throws Exception {
		Class<?> receiver = Class.forName(intent.getComponent().getClassName());
		((android.content.BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static boolean shown(View view) {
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
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (!(view instanceof ViewGroup)) return;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
	}

	/**
	 * Lays the widget out at 300x150 dp and writes its picture to target/widgets.
	 */
	private static Bitmap shot(View view, String name) throws Exception {
		float density = view.getResources().getDisplayMetrics().density;
		int width = Math.round(300 * density);
		int height = Math.round(150 * density);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target/widgets").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/widgets/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}
}
