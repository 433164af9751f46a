/*
 * Runs the ongoing weather notification for a foreground service. start creates the
 * NotificationModel and registers a receiver for forecast item taps. Unless offline mode is on, it
 * enables background auto-update of current and forecast weather. It then posts the notification
 * under id 30 through startForeground and subscribes to option changes. stop undoes these steps
 * and must follow start, since it uses the model without a null check. Rebuilds go through
 * buildNotification and are triggered by moment model changes, option changes, item taps and a
 * five-minute timer. The notification moment and selectedItemId are the state these paths share.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import rs.lib.AppHost;
import rs.lib.Log2;
import rs.lib.LibFlags;
import rs.lib.event.Event;
import rs.lib.event.EventData;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.time.Clock;
import rs.lib.time.Moment;
import rs.lib.util.Timeout;

import yo.app.activity.MainActivity;
import yo.app.service.OngoingNotificationService;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;

public class OngoingNotificationController {
	private OngoingNotificationService service;
	private NotificationModel notificationModel;
	private Timeout updateTimer;
	private Notification notification;
	private ForecastItemReceiver receiver;
	/**
	 * The channel id is fixed. The channel object is created lazily, once per controller, on the
	 * first build on API 26 or later.
	 */
	private String channelId = "prima";
	private NotificationChannel notificationChannel;
	public OngoingNotificationController(OngoingNotificationService service) {
		this.service = service;
	}
	private boolean started = false;

	/**
	 * Calling start twice without stop throws, because notificationModel is set here and cleared
	 * only in stop.
	 */
	public void start() {
		if (notificationModel != null) {
			throw new RuntimeException("OngoingNotificationController already started");
		}
		notificationModel = new NotificationModel();
		Context context = AppHost.getInstance().getContext();
		Location location = notificationModel.getLocation();
		LocationWeather weather = location.weather;
		CurrentWeather current = weather.current;
		ForecastWeather forecast = weather.forecast;
		MomentModel model = notificationModel.getModel();
		receiver = new ForecastItemReceiver();
		// Registered on the application context so that stop can unregister it there whatever
		// context the service had; only senders holding the app's signature permission reach it.
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED"), context.getPackageName() + ".permission.FORECAST_ITEM", null);
		model.onChange.add(momentListener);

		location.name = "Notification";

		location.setId(Location.ID_HOME);

		if (!Log2.offlineMode) {
			WeatherUpdater currentUpdater = current.getAutoUpdater();
			currentUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			currentUpdater.background = true;
			current.setAutoUpdate(true);

			WeatherUpdater updater = forecast.getAutoUpdater();
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			// The forecast updater ignores transient locations while the forecast is turned off.
			// forecastListener recomputes this on every options change.
			updater.setIgnoreTransientLocations(!NotificationSettings.isForecastEnabled());

			forecast.setAutoUpdate(true);
		}

		// If the build fails with UnexpectedException, the error is logged and startForeground is
		// skipped, so the service does not become foreground.
		try {
			notification = buildNotification();
			service.startForeground(30, notification);
		}
		catch (UnexpectedException e) {
			Log2.error(e);
		}

		// returns the moment to live time after 5 minutes
		updateTimer = new Timeout(300000L, 1);
		// handleIntent resets and starts this timer when a tap moves the moment off live time, and
		// stops it once the moment is live again.
		updateTimer.onTick.add(timeListener);

		Options.getInstance().onChange.add(forecastListener);
	}

	/**
	 * Cancels id 30 first. The moment listener is removed before the model is disposed, and the
	 * receiver is unregistered from the same application context it was registered on.
	 */
	public void stop() {
		Context context = AppHost.getInstance().getContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(30);
		notification = null;

		LocationWeather weather = notificationModel.getLocation().weather;
		CurrentWeather current = weather.current;
		ForecastWeather forecast = weather.forecast;

		notificationModel.getModel().onChange.remove(momentListener);

		current.setAutoUpdate(false);
		forecast.setAutoUpdate(false);

		notificationModel.dispose();
		notificationModel = null;
		context.getApplicationContext().unregisterReceiver(receiver);
		receiver = null;
		Options.getInstance().onChange.remove(forecastListener);
		updateTimer.onTick.remove(timeListener);
		updateTimer.stop();
		updateTimer = null;
	}

	/**
	 * Runs on any options change, related to notifications or not. It refreshes the
	 * transient-location setting and rebuilds the notification.
	 */
	private EventListener forecastListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			notificationModel.getLocation().weather.forecast.getAutoUpdater().setIgnoreTransientLocations(!NotificationSettings.isForecastEnabled());
			try {
				buildNotification();
			}
			catch (UnexpectedException e) {
				Log2.error(e);
			}
		}
	};

	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta delta = (MomentModelDelta) ((EventData) event).data;
			// Returns early unless the delta touches all, weather, day or location.
			if (!delta.all && !delta.weather && !delta.day && delta.location == null) return;
			Moment moment = notificationModel.getMoment();
			// Copies only the time zone, not the time, so a moment the user moved off live stays
			// at that time under the new zone.
			moment.setTimeZone(notificationModel.getModel().moment.getTimeZone());
			moment.apply();
			try {
				buildNotification();
			}
			catch (UnexpectedException e) {
				Log2.error(e);
			}
		}
	};

    /**
     * Builds a fresh notification from the current settings and model, posts it under id 30 and
     * returns it. A NullPointerException during building becomes UnexpectedException, which
     * callers log before carrying on. Only start uses the returned value.
     */
    private Notification buildNotification() throws UnexpectedException {
        long start = System.currentTimeMillis();
        Context context = AppHost.getInstance().getContext();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
        // Hiding temperature gives minimum priority so the status bar icon is pushed down;
        // otherwise high.
        int priority = !NotificationSettings.isTemperatureEnabled() ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_HIGH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            compatBuilder.setPriority(priority);
        }
        compatBuilder.setCategory(Notification.CATEGORY_STATUS);
        // Public by default. It becomes secret when lock-screen display is off, but only on API 21
        // or later.
        int visibility = Notification.VISIBILITY_PUBLIC;
        if (!NotificationSettings.isEnabledOnLockScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            visibility = Notification.VISIBILITY_SECRET;
        }
        compatBuilder.setVisibility(visibility);

        NotificationViewBuilder viewBuilder = new NotificationViewBuilder(notificationModel);
        viewBuilder.setBigViewEnabled(NotificationSettings.isForecastEnabled());
        // selectedItemId carries the last tapped forecast item into each rebuild, and timeListener
        // resets it to 0.
        viewBuilder.setSelectedItemId(selectedItemId);
        viewBuilder.applyTo(compatBuilder);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the body brings MainActivity forward, reusing the instance already on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        compatBuilder.setContentIntent(pendingIntent);
        compatBuilder.setAutoCancel(false);
        compatBuilder.setOnlyAlertOnce(false);
        compatBuilder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                String name = Strings.get("Weather");
                String description = Strings.get("Watch weather with pleasure");
                // Low importance makes the channel's notifications appear without sound.
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.setDescription(description);
                manager.createNotificationChannel(notificationChannel);
            }
        }
        Notification notification;
        try {
            notification = compatBuilder.build();
            // support-compat 25.3.1's builder has no setChannelId: the platform builder adds the channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build();
        } catch (NullPointerException e) {
            throw new UnexpectedException();
        }
        applyMiuiIcon(notification);
        if (Log2.verbose) {
            Log2.log("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - start);
        }

        long notifyStart = System.currentTimeMillis();
        manager.notify(30, notification);
        if (Log2.verbose) {
            Log2.log("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - notifyStart);
        }

        return notification;
    }

	/**
	 * Does nothing unless the isMiui flag is set. Any reflection failure is caught, and the
	 * notification is left as built.
	 */
	private void applyMiuiIcon(Notification notification) {
		if (!LibFlags.isMiui) return;
		try {
			// MIUI: let the notification keep its own icon
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class);
			method.invoke(extraNotification, true);
		}
		catch (Exception e) {
		}
    }

	private class ForecastItemReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("onReceive: intent=%s", intent);
			handleIntent(intent);
		}
	}

	/**
	 * A date moves the moment to that local day; otherwise a time moves it to that local time;
	 * otherwise a moved moment returns to live. invalidate records whether the moment changed: if
	 * it did, the notification is rebuilt, and if not, the main activity opens at the tapped date
	 * or time. For example, tapping tomorrow's item once rebuilds to show tomorrow, and tapping it
	 * again opens the app. getExtras is dereferenced directly, so the intent must carry extras.
	 */
	private void handleIntent(Intent intent) {
		long start = System.currentTimeMillis();
		Bundle args = intent.getExtras();
		if (args.getString("locationId") == null) return;
		String dateString = args.getString("date");
		Date date = Clock.parseDate(dateString);
		String timeString = args.getString("time");
		Date timeDate = Clock.parseLocalTime(timeString);
		Moment moment = notificationModel.getMoment();
		boolean invalidate = false;
		if (date != null) {
			// A same-day date still counts as a change when the moment's day part is not "day", so
			// setLocalDay runs again.
			if (Clock.getDayDelta(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
				moment.setLocalDay(date);
				invalidate = true;
			}
		}
		else if (timeDate != null) {
			if (moment.getLocalTimeMs() != timeDate.getTime()) {
				moment.setLocalTime(timeDate);
				invalidate = true;
			}
		}
		else if (!moment.isLive()) {
			moment.setLive();
			invalidate = true;
		}
		if (!intent.hasExtra("extra_item_id")) {
			Log2.log("OngoingNotificationController", "onIntent: selected item id missing");
			return;
		}
		selectedItemId = intent.getExtras().getInt("extra_item_id");
		moment.apply();
		if (Log2.verbose) Log2.log("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - start);
		// A moment off live time restarts the five-minute timer from zero, and a live moment stops
		// it if it is running.
		if (!moment.isLive()) {
			updateTimer.reset();
			updateTimer.start();
		}
		else if (updateTimer.isRunning()) {
			updateTimer.stop();
		}

		if (!invalidate) startMainActivity(dateString, timeString);
		else {
			try {
				buildNotification();
			}
			catch (UnexpectedException e) {
				Log2.error(e);
			}
		}
	}

	/**
	 * Index of the forecast item to highlight. Taps set it, the timer clears it, and each build
	 * passes it to the view builder.
	 */
	private int selectedItemId = 0;

	private void startMainActivity(String dateString, String timeString) {
		Context context = AppHost.getInstance().getContext();
		Intent intent = createOpenIntent(context, notificationModel.getLocation().getId(), dateString, timeString);
		context.startActivity(intent);
	}

	/**
	 * Builds the "open" intent for MainActivity with location id, date and time extras, any of
	 * which may be null. NEW_TASK lets it start from a non-activity context.
	 */
	public static Intent createOpenIntent(Context context, String locationId, String dateString, String timeString) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("open");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("locationId", locationId);
		intent.putExtra("date", dateString);
		intent.putExtra("time", timeString);
		return intent;
	}

	/**
	 * Fires when the timeout expires. It clears the selection, returns the moment to live time and
	 * rebuilds.
	 */
	private final EventListener timeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			selectedItemId = 0;
			Moment moment = notificationModel.getMoment();
			moment.setLive();
			moment.apply();
			try {
				buildNotification();
			}
			catch (UnexpectedException e) {
				Log2.error(e);
			}
		}
	};

	/**
	 * Formats the message with String.format and traces it under the class name.
	 */
	private void log(String format, Object... args) {
		Log2.trace("OngoingNotificationController::" + String.format(format, args));
	}

	/**
	 * Marks a failed build. Only buildNotification throws it, and every caller catches it and logs
	 * the error.
	 */
	private class UnexpectedException extends Exception {

	}
}
