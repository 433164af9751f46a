/*
 * Base controller for one home-screen widget. It owns that widget's WidgetData, applies shared
 * styling to RemoteViews, builds intents, and runs the manual weather refresh. requestUpdate and
 * refresh lead to updateRemoteViews, which dispatches "doUpdateRemoteViews" and then calls the
 * subclass's updateViews unless remote views are disabled. refresh starts current and, optionally,
 * forecast reloads and holds the refreshing flag until both finish; onLoadFinish then lines up the
 * end with whole seconds after the refresh began. dispose detaches task listeners, stops updates
 * and nulls data, after which methods reading data must not be called.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import rs.lib.AppHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.time.Moment;
import rs.lib.util.ExceptionUtil;

import yo.app.activity.MainActivity;
import yo.app.R;
import yo.host.Host;
import yo.host.service.ServiceHelper;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.Weather;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {
	/**
	 * 1000 ms; onLoadFinish uses it to end a refresh on a whole-second boundary after it began.
	 */
	private static final long MILLIS_PER_SECOND = TimeUnit.SECONDS.toMillis(1);
	/**
	 * Shared by every controller and incremented before each PendingIntent, so request codes
	 * differ and one widget's PendingIntent does not replace another's under FLAG_UPDATE_CURRENT.
	 */
	public static int requestCounter = 1000;
	public EventDispatcher eventDispatcher = new EventDispatcher();
	/**
	 * When false, updateRemoteViews still dispatches its event but skips updateViews.
	 */
	public boolean remoteViewsEnabled = true;
	protected boolean disposed = false;
	private boolean started = false;
	protected boolean interactive = true;
	protected Context context;
	protected WidgetData data;
	/**
	 * True while a reload task is pending; it blocks requestUpdate and a second refresh, and
	 * switches the refresh controls to the progress bar.
	 */
	protected boolean refreshing;
	private WidgetSettings style;
	private WidgetConfig config;
	private WeatherTask currentTask;
	protected boolean forecastEnabled;
	private WeatherTask forecastTask;
	/**
	 * Wall-clock time at which the last refresh began; onLoadFinish measures elapsed time from it.
	 */
	private long lastRefreshTime;

	public WidgetController(Context context, WidgetOptions options) {
		this.context = context;
		data = new WidgetData(options);
		style = Host.getInstance().getHostModel().getWidgetSettings();
		// Runs before start(), so the tracked location follows this widget's location as soon as
		// it exists, but only while the host is visible.
		syncLocation(options.locationId);
	}

	public void dispose() {
		log("WidgetController", "dispose: id=%d", getWidgetId());
		disposed = true;
		// Listeners are detached so a task that finishes later does not run onLoadFinish on a
		// controller whose data is gone.
		if (currentTask != null) {
			currentTask.onFinishSignal.remove(currentTaskListener);
			currentTask = null;
		}
		if (forecastTask != null) {
			forecastTask.onFinishSignal.remove(forecastTaskListener);
			forecastTask = null;
		}
		stopUpdates();
		data.dispose();
		// isDisposed reads this null, not the disposed flag.
		data = null;
	}

	public void start() {
		if (Log2.debug) Log2.log("WidgetController.start(), id=" + getWidgetId());
		started = true;
		LocationWeather weather = data.getLocation().weather;
		// On API 21 and later, or when background updates are turned off, current weather is only
		// reloaded once if it is stale; otherwise its auto-updater runs in background mode with
		// long server retry intervals.
		boolean isPostLollipop = Build.VERSION.SDK_INT >= 21;
		if (Log2.noBackgroundUpdate || isPostLollipop) {
			CurrentWeather current = data.getLocation().weather.current;
			if (current.needUpdate()) current.reload(false);
		}
		else {
			CurrentWeather current = weather.current;
			WeatherUpdater updater = current.getAutoUpdater();
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			current.setAutoUpdate(true);
		}

		startUpdates();
	}

	public void handleIntent(Intent intent) {
	}

	public void onDataChanged() {
	}

	public void onRestoreState(Bundle savedInstanceState) {
	}

	public void onLocationChanged() {
		// Copies the configured location id into the location model before redrawing.
		data.getLocation().setId(data.getOptions().locationId);
		requestUpdate();
	}

	protected void openApp() {
		openAppAt(null, null);
	}

	protected void openAppAt(String momentAnchor, String momentWhen) {
		String locationId = data.getLocation().getId();
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("open");
		// NEW_TASK is required when the context is not an Activity; SINGLE_TOP reuses an instance
		// already on top instead of stacking another.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		intent.setFlags(flags);
		intent.putExtra("locationId", locationId);
		intent.putExtra("date", momentAnchor);
		intent.putExtra("time", momentWhen);
		context.startActivity(intent);
	}

	protected int pickIconIndex(Weather weather, boolean isNight) {
		return data.getIconSet().pickForDayTime(weather, isNight);
	}

	protected void updateWeatherIcon(RemoteViews view, int viewId) {
		Weather weather = data.getMomentModel().weather;
		// INVISIBLE keeps the icon's layout space while there is no weather or it has expired.
		int visibility = !weather.have || weather.isExpired() ? View.INVISIBLE : View.VISIBLE;
		view.setViewVisibility(viewId, visibility);
		if (visibility == View.VISIBLE) {
			boolean isNight = data.getMomentModel().isNight();
			String iconSetId = style.getColorStyle();
			log("WidgetController", "updateWeatherIcon: iconSetId=%s", iconSetId);
			int defaultIconId = WidgetIcons.getDefaultIconId(iconSetId);
			int index = pickIconIndex(weather, isNight);
			// The icon id is the set's base drawable plus the picked index, so the icon drawables
			// must have consecutive ids; for example, index 3 gives weather_icons_color_large_00 +
			// 3.
			int resourceId = defaultIconId + index;
			WidgetIcons.setWeatherIcon(view, viewId, iconSetId, resourceId);
		}
	}

	protected void updatePressure(RemoteViews view, int viewId) {
		Weather weather = data.getMomentModel().weather;
		Pressure pressure = weather.pressure;
		String text = Strings.get("Pressure") + " ";
		// The value is replaced by "?" when the pressure has an error or there is no weather at
		// all.
		if (pressure.error != null || !weather.have) {
			text += "?";
		}
		else {
			text += WeatherUtil.formatPressureValue(weather);
		}

		setText(view, viewId, text);
	}

	protected void updateBackground(RemoteViews view, int viewId) {
		int backgroundDrawableId = style.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
		view.setImageViewResource(viewId, backgroundDrawableId);

		// set background alpha and color
		String locationId = data.getLocation().getResolvedId();
		String trackedId = Host.getInstance().getServiceHelper().getLocationId();
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String homeLocationId = locationManager.resolveHomeId();
		// The tracked location is highlighted only when it differs from the home location.
		boolean isTrackedLocation = ExceptionUtil.equal(locationId, trackedId) && !ExceptionUtil.equal(locationId, homeLocationId);
		float backgroundAlpha = style.getBackgroundAlpha();
		int color = style.backgroundColor;
		// A highlighted background ignores the user's alpha and color and uses fixed values.
		if (isTrackedLocation) {
			backgroundAlpha = 0.8f;
			color = 0xff117eb1;
		}
		// Alpha from 0 to 1 is scaled to 0–255; 0.8 becomes 204.
		view.setInt(viewId, "setAlpha", (int) (backgroundAlpha * 255));
		// Forcing the top byte to 0xff makes the tint color opaque, so transparency comes only
		// from setAlpha.
		view.setInt(viewId, "setColorFilter", color | 0xff000000);
	}

	protected void setText(RemoteViews view, @IdRes int viewId, String text) {
		view.setTextViewText(viewId, text);
		setTextColor(view, viewId);
	}

	protected void setTextColor(RemoteViews view, @IdRes int viewId) {
		view.setTextColor(viewId, style.textColor | 0xff000000);
	}

	protected abstract void startUpdates();

	protected abstract void stopUpdates();

	protected PendingIntent createUpdateIntent() {
		Intent intent = new Intent(context, NanoWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.getOptions().widgetId);
		intent.putExtra("locationId", data.getLocation().getId());
		intent.putExtra("date", (String) null);
		// A fresh request code keeps this PendingIntent distinct from earlier ones.
		WidgetController.requestCounter++;
		int requestCode = WidgetController.requestCounter;
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Syncs tracked location to the one belonging to this widget
	 * returns true if there was a change in the model state
	 */
	protected boolean syncLocation(String locationId) {
		// A hidden host is never retargeted; the call then reports no change.
		if (!Host.getInstance().isVisible()) return false;
		ServiceHelper helper = Host.getInstance().getServiceHelper();
		Moment forNow = data.getMomentModel().moment;
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String trackedId = helper.getLocationId();
		String trackedIdResolved = locationManager.resolveId(trackedId);
		// The call is skipped only when the helper already shows this widget's moment and its
		// tracked id, raw or resolved, equals locationId; in every other case location and moment
		// are both set.
		if (helper.getMoment().equals(forNow)) {
			if (ExceptionUtil.equal(trackedId, locationId) || ExceptionUtil.equal(trackedIdResolved, locationId)) return false;
		}

		helper.setLocation(locationId, forNow);
		return true;
	}

	protected Intent createIntent(Class<? extends WidgetConfigurationActivity> cls) {
		Intent intent = new Intent(getContext(), cls);
		// CLEAR_TASK removes any existing task so the configuration screen opens fresh;
		// extra_new_widget false marks it as reconfiguring an existing widget.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.getOptions().widgetId);
		intent.putExtra("extra_new_widget", false);
		return intent;
	}

	public WidgetData getData() {
		return data;
	}

	public Context getContext() {
		return context;
	}

	public int getWidgetId() {
		return data.getOptions().widgetId;
	}

	public boolean isStarted() {
		return started;
	}

	public void requestUpdate() {
		// Redraws requested during a refresh are dropped; the refresh flow redraws when it ends.
		if (refreshing) return;
		updateRemoteViews();
	}

	@TargetApi(16)
	protected Bundle getWidgetOptions() {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		try {
			return widgetManager.getAppWidgetOptions(data.getOptions().widgetId);
		}
		catch (Exception e) {
			// Any failure from AppWidgetManager is rethrown as WidgetServiceDeadException, which
			// updateRemoteViews catches and logs when it comes out of updateViews.
			throw new WidgetServiceDeadException(e);
		}
	}

	private void updateRemoteViews() {
		eventDispatcher.dispatch(new Event("doUpdateRemoteViews"));
		if (remoteViewsEnabled) {
			try {
				updateViews();
			}
			catch (WidgetServiceDeadException e) {
				Log2.error(e);
			}
		}
	}

	public boolean isDisposed() {
		return data == null;
	}

	public int nextRequestCode() {
		requestCounter++;
		return requestCounter;
	}

	@Nullable
	abstract public RemoteViews createRemoteViews();

	protected abstract void updateViews();

	protected void updateRefreshControls(RemoteViews refreshViews) {
		// While refreshing, the refresh button and image are hidden and the progress bar is shown;
		// the click intent is bound only when idle.
		refreshViews.setViewVisibility(R.id.img_refresh, refreshing ? View.GONE : View.VISIBLE);
		refreshViews.setViewVisibility(R.id.btn_refresh, refreshing ? View.GONE : View.VISIBLE);
		refreshViews.setViewVisibility(R.id.progress_bar, refreshing ? View.VISIBLE : View.GONE);
		if (!refreshing) {
			Intent intent = createRefreshIntent();
			requestCounter++;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			refreshViews.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);
		}
	}

	private Intent createRefreshIntent() {
		Intent intent = new Intent();
		intent.setAction("yo.widget.ACTION_REFRESH");
		// setPackage limits the broadcast to this app's receivers; the widget id travels under
		// "extra_widget_id", not the AppWidgetManager key.
		intent.setPackage(context.getPackageName());
		intent.putExtra("extra_widget_id", data.getOptions().widgetId);
		return intent;
	}

	public void refresh() {
		log("WidgetController", "onRefreshWeather: myIsRefreshing=%b", refreshing);
		if (refreshing) return;
		lastRefreshTime = System.currentTimeMillis();
		WeatherTask task = data.getMomentModel().location.weather.current.reload(true);
		// The flag is reset first, so a null or already-finished task leaves it false.
		refreshing = false;
		if (task != null && !task.isFinished()) {
			refreshing = true;
			currentTask = task;
			currentTask.onFinishSignal.add(currentTaskListener);
		}
		if (forecastEnabled) {
			task = data.getMomentModel().location.weather.forecast.reload(true);
			if (task != null && !task.isFinished()) {
				refreshing = true;
				forecastTask = task;
				forecastTask.onFinishSignal.add(forecastTaskListener);
			}
		}
		// Calls updateRemoteViews directly, bypassing requestUpdate's refreshing guard, so the
		// progress bar gets drawn.
		updateRemoteViews();
	}

	protected void log(String tag, String format, Object... args) {
		if (Log2.debug) {
			Log2.log(tag, format, args);
		}
	}

	private EventListener currentTaskListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			log("WidgetController", "onEvent: %s, finished=%b", e, currentTask.isFinished());
			// The task is cleared before onLoadFinish so that method sees it as done.
			currentTask.onFinishSignal.remove(currentTaskListener);
			currentTask = null;
			onLoadFinish(false);
		}
	};

	private EventListener forecastTaskListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			log("WidgetController", "onEvent: %s, finished=%b", e, forecastTask.isFinished());
			forecastTask.onFinishSignal.remove(forecastTaskListener);
			forecastTask = null;
			onLoadFinish(false);
		}

	};

	private void onLoadFinish(boolean force) {
		log("WidgetController", "onLoadFinish: f=%b", force);
		// Both tasks must be cleared before the refresh can end; whichever finishes last does the
		// rest.
		if (currentTask != null) {
			log("WidgetController", "onLoadFinish: tasks NOT ready");
			return;
		}
		if (forecastTask != null) {
			log("WidgetController", "onLoadFinish: tasks NOT ready");
			return;
		}
		long t1 = System.currentTimeMillis();
		// d is how far past a whole second since the refresh start we are; for example, finishing
		// 2350 ms after start gives d = 350.
		long d = (t1 - lastRefreshTime) % MILLIS_PER_SECOND;
		// Ending within 20 ms past a whole second, or on the forced second pass, clears the flag
		// and redraws now.
		if (force || d <= 20) {
			log("WidgetController", "onLoadFinish: all tasks finished");
			refreshing = false;
			updateRemoteViews();
			return;
		}
		// Continuing the example, the delay is 650 ms, so the refresh ends 3000 ms after it
		// started.
		long delay = MILLIS_PER_SECOND - d; // additional time to allow refresh animation finish
		log("WidgetController", "onLoadFinish: delaying because of animation %d", delay);
		Runnable c = new Runnable() {
			@Override
			public void run() {
				onLoadFinish(true);
			}
		};
		// The posted pass is forced so it does not recompute d and delay again.
		AppHost.getInstance().mainThreadController.postDelayed(c, delay);
	}

	public void setRemoteViewsEnabled(boolean value) {
		remoteViewsEnabled = value;
	}

	public boolean isRemoteViewsEnabled() {
		return remoteViewsEnabled;
	}

	public WidgetSettings getStyle() {
		return style;
	}

	public void setStyle(WidgetSettings style) {
		this.style = style;
	}

	public WidgetConfig getConfig() {
		return config;
	}

	public void setConfig(WidgetConfig config) {
		this.config = config;
	}

	/**
	 * Overrides must call super so the interactive flag stays in step.
	 */
	@CallSuper
	public void setInteractive(boolean value) {
		interactive = value;
	}

	/**
	 * Unchecked, so getWidgetOptions callers need not declare it.
	 */
	public static class WidgetServiceDeadException extends RuntimeException {
		public WidgetServiceDeadException(Exception e) {
			super(e);
		}
	}
}
