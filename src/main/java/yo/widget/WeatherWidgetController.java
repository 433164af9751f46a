/*
 * The base for widget kinds that render one layout into RemoteViews and push it to the widget
 * manager. startUpdates subscribes to the moment model and starts every component, then asks for a
 * draw; stopUpdates undoes both. Each draw rebuilds all views: background, icon, temperature, the
 * subclass's fillViews, the controls when interactive and enabled in the options, then the
 * components.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * A widget drawn from one layout: background, weather icon and temperature, what the kind adds
 * (fillViews and its components), and the controls (refresh, configuration) when shown. A tap
 * goes to the provider, which opens the app at the widget's location.
 */
public abstract class WeatherWidgetController extends WidgetController {
	protected final ArrayList<WidgetComponent> components = new ArrayList<>();
	private final int layoutId;
	private final Class<? extends WidgetConfigurationActivity> configurationClass;

	public WeatherWidgetController(Context context, WidgetOptions options, int layoutId, Class<? extends WidgetConfigurationActivity> configurationClass) {
		super(context, options);
		this.layoutId = layoutId;
		this.configurationClass = configurationClass;
	}

	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			requestUpdate();
		}
	};

	@Override
	protected void startUpdates() {
		data.getMomentModel().onChange.add(momentListener);
		for (WidgetComponent c : components) c.start();
		// The first draw is requested right away instead of waiting for the next model change.
		requestUpdate();
	}

	@Override
	protected void stopUpdates() {
		data.getMomentModel().onChange.remove(momentListener);
		for (WidgetComponent c : components) c.stop();
	}

	@Override
	public void handleIntent(android.content.Intent intent) {
		openApp();
	}

	@Override
	protected void updateViews() {
		RemoteViews views = createRemoteViews();
		AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
	}

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		Weather weather = data.getMomentModel().weather;
		updateBackground(views, R.id.background);
		updateWeatherIcon(views, R.id.weather_icon);
		setText(views, R.id.temperature, WeatherUtil.formatTemperature(weather, false, true));
		fillViews(views);
		// Non-interactive drawing hides the controls and sets no click intents at all.
		boolean controls = interactive && data.getOptions().isShowControls();
		views.setViewVisibility(R.id.controls, controls ? View.VISIBLE : View.GONE);
		if (controls) {
			updateRefreshControls(views);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
			// FLAG_IMMUTABLE keeps receivers from changing it.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, nextRequestCode(), createIntent(configurationClass), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
		}
		// A tap on the root goes through createUpdateIntent, and handleIntent answers any intent
		// by opening the app.
		if (interactive) views.setOnClickPendingIntent(R.id.widget_root, createUpdateIntent());
		// Components fill their views after everything else, so where they share a view id their
		// values win.
		for (WidgetComponent c : components) c.update(views);
		return views;
	}

	/**
	 * The kind's own parts.
	 */
	protected void fillViews(RemoteViews views) {
	}

	protected void updateLocationName(RemoteViews views) {
		LocationInfo info = data.getLocation().getInfo();
		// Without location info the name shows as "?".
		setText(views, R.id.location, info == null ? "?" : info.getName());
	}

	protected void updateSky(RemoteViews views) {
		Weather weather = data.getMomentModel().weather;
		// Missing weather and a missing description both give an empty sky text.
		String description = weather.have ? weather.sky.description.getValue() : null;
		setText(views, R.id.sky, description == null ? "" : SkyDescriptionLocale.get(description));
	}
}
