/*
 * Turns a NotificationModel into RemoteViews for the ongoing notification. The compact row holds
 * an icon, sky text, place name, wind and temperature. When the big view is enabled, a forecast
 * strip from ForecastViewController is added, with the same row embedded at its top. The theme is
 * read in the constructor for row colours and again in createForecastStyle for the strip. A tap on
 * the current item opens the main activity for that date, while other items send a broadcast that
 * the controller uses to move its moment and rebuild. Call setBigViewEnabled and setSelectedItemId
 * before applyTo.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AppHost;
import rs.lib.locale.Strings;
import rs.lib.time.Clock;
import rs.lib.units.UnitConverter;
import rs.lib.units.UnitLocale;
import rs.lib.units.UnitManager;
import rs.lib.units.UnitSystem;
import rs.lib.util.DisplayUtil;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.NotificationSettings;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.ui.weather.WeatherIcon;
import yo.widget.forecast.ForecastViewController;
import yo.widget.forecast.ForecastWidget;
import yo.widget.view.ViewTint;

public class NotificationViewBuilder {
	/**
	 * A text colour left null makes fillContentViews keep the layout's own colour for that field.
	 */
	private Integer backgroundColor;

	private Integer secondaryTextColor;

	private Integer primaryTextColor;
    protected NotificationModel notificationModel;
    private boolean bigViewEnabled;
    private boolean showConfigure;
    private ForecastViewController forecastView;
	
	public NotificationViewBuilder(NotificationModel notificationModel) {
        this.notificationModel = notificationModel;

		String theme = NotificationSettings.getTheme();
		// Any theme other than "day" or "night" takes the default branch, which sets only a zero
		// background and leaves both text colours null.
		switch (theme) {
			case "default":
			default:
				backgroundColor = 0;
				break;
			case "day": {
				backgroundColor = 0xFFFFFFFF;
				primaryTextColor = 0xDE000000;
				secondaryTextColor = 0x8A000000;
				break;
			}
			case "night": {
				backgroundColor = 0xFF000000;
				primaryTextColor = 0xFFFFFFFF;
				secondaryTextColor = 0xB3FFFFFF;
			}
		}
		
		Context context = AppHost.getInstance().getContext();
		// For the current item, the tap opens the main activity at that date. Any other item sends
		// ACTION_FORECAST_ITEM_SELECTED, limited to this package, carrying the location id, the
		// item index and the formatted date.
		ForecastViewController.ItemIntentProvider broadcastIntentProvider = new ForecastViewController.ItemIntentProvider() {
        	@Override
        	public PendingIntent getItemIntent(int index, boolean current, LocationInfo locationInfo, Date date) {
				PendingIntent result;
				if (current) {
					result = createActivityIntent(date, broadcastRequestCode(index));
				}
				else {
					Context context = AppHost.getInstance().getContext();
					Intent intent = new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED");
					intent.setPackage(context.getPackageName());

					intent.putExtra("locationId", notificationModel.getLocation().getId());
					intent.putExtra("extra_item_id", index);
					intent.putExtra("date", Clock.formatDate(date));
					// Each index gets its own request code, so FLAG_UPDATE_CURRENT refreshes that
					// item's extras without items overwriting one shared PendingIntent.
					result = PendingIntent.getBroadcast(context, broadcastRequestCode(index), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				return result;
			}
        };

		// Builds the open intent with a null date and the item's local time. putLocationExtras
		// then overwrites locationId with the tapped item's location id.
		ForecastWidget.ActivityIntentProvider activityIntentProvider = new ForecastWidget.ActivityIntentProvider() {
			@Override
			public PendingIntent getActivityIntent(int index, boolean current, LocationInfo locationInfo, Date date) {
				Context context = AppHost.getInstance().getContext();
        		String timeString = date == null ? null : Clock.formatLocalTime(date);

				Intent activityIntent = OngoingNotificationController.createOpenIntent(context, notificationModel.getLocation().getId(), null, timeString);
                putLocationExtras(activityIntent, locationInfo, date);
				return PendingIntent.getActivity(context, activityRequestCode(index), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};
		
		ForecastViewController.Style style = createForecastStyle();
		forecastView = new ForecastViewController(context, notificationModel.getLocation(), notificationModel.getMoment(), style, broadcastIntentProvider, activityIntentProvider);
		forecastView.setHeaderVisible(false);
		// The strip spans the full screen width, converted from dp to pixels, split into 8
		// columns.
		float width = DisplayUtil.getScreenWidthDp(context);
        forecastView.setWidth(LayoutUtils.convertDipToPixels(context, width));
		forecastView.setColumnCount(8);
	}

    /**
     * locationInfo is dereferenced without a null check. The time extra is written only when a
     * date is given.
     */
    protected void putLocationExtras(Intent activityIntent, LocationInfo locationInfo, Date date) {
        activityIntent.putExtra("locationId", locationInfo.getId());
        if (date != null) {
            activityIntent.putExtra("time", Clock.formatLocalTime(date));
        }
    }

    /**
     * Activity codes stay below the configure button's code 20 only while index is under 10; for
     * example, index 3 gives 13.
     */
    protected int activityRequestCode(int index) {
		return index + 10;
	}

	/**
	 * The strip style gets a faint white divider (alpha 0x21) in every theme. Only "night"
	 * switches to the brighter icon set, and all three branches share one highlight colour.
	 */
	private ForecastViewController.Style createForecastStyle() {

		ForecastViewController.Style style = new ForecastViewController.Style();

		style.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
		style.dayCellLayoutId = R.layout.forecast_day_cell_layout;

		style.showHeader = false;
		style.showForecast = true;

		style.layoutId = R.layout.forecast_notification_layout;
	
		style.showDividers = true;
		style.dividerColor = 0x21FFFFFF;

		// OR-ing 0xff000000 makes the accent fully opaque, whatever alpha the default carries.
		style.accentColor = ForecastViewController.defaultAccentColor | 0xff000000;
		style.iconSet = "color";
		
		String theme = NotificationSettings.getTheme();
		
		switch (theme) {
			case "day": {
				style.backgroundColor = 0xFFFFFFFF;
				style.highlightColor = 0xFF658AA4;
				style.textColor = 0x8A000000;
				break;
			}
			case "night": {
				style.backgroundColor = 0xFF000000;
				style.textColor = 0xB3FFFFFF;
				style.highlightColor = 0xFF658AA4;
				style.iconSet = "colorBright";
				break;
			}
			default: {
				style.highlightColor = 0xFF658AA4;
				style.backgroundColor = 0;
				break;
			}
		}
		
		return style;
	}

	/**
	 * Used for the current item. It passes the formatted date and a null time, the reverse of the
	 * activity provider's intent.
	 */
	private PendingIntent createActivityIntent(Date date, int requestCode) {
		Context context = AppHost.getInstance().getContext();
		return PendingIntent.getActivity(context, requestCode, OngoingNotificationController.createOpenIntent(context, notificationModel.getLocation().getId(), Clock.formatDate(date), null), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Broadcast codes are index+1, so index 0 gives 1, distinct from the body's activity code 0.
	 */
	protected int broadcastRequestCode(int index) {
		return index + 1;
	}

	/**
	 * The compact view is always built. When enabled, the big view is a fresh forecast RemoteViews
	 * on each call, with the compact row placed in its current_weather_section.
	 */
	public void applyTo(NotificationCompat.Builder builder) {
		applyContent(builder);
		if (bigViewEnabled) {
			RemoteViews bigViews = forecastView.createRemoteViews();
			fillBigView(bigViews);
			builder.setCustomBigContentView(bigViews);
		}
	}

	/**
	 * showConfigure is on only while this embedded row is filled. The configure button therefore
	 * shows in the big view and stays gone in the compact view.
	 */
	private void fillBigView(RemoteViews parent) {
		Context context = AppHost.getInstance().getContext();
		RemoteViews standardViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		setShowConfigure(true);
		fillContentViews(standardViews);
		parent.removeAllViews(R.id.current_weather_section);
		parent.addView(R.id.current_weather_section, standardViews);
		setShowConfigure(false);
	}

	public void applyContent(NotificationCompat.Builder builder) {
		builder.setContent(createStandardView());
		builder.setSmallIcon(getSmallIconResId());
	}

	/**
	 * The icon falls back to ic_yowindow when the picker returns -1, and otherwise uses a
	 * zero-padded colour icon name. When the id equals WeatherIcon.UNSUPPORTED, the icon and its
	 * background are made invisible, so they still keep their layout space.
	 */
	protected void fillContentViews(RemoteViews row) {
		Context context = AppHost.getInstance().getContext();
        MomentModel model = notificationModel.getModel();
        Weather weather = model.weather;
		String defaultIconName = "ic_yowindow";
        int iconId = Host.getInstance().getHostModel().getWeatherIconPicker().pickForDayTime(weather, model.isNight());
		if (iconId != -1) {
			defaultIconName = "weather_icons_color_large_" + StringUtil.zeroPad(iconId);
		}

		boolean iconPresent = iconId != WeatherIcon.UNSUPPORTED;
		row.setImageViewResource(R.id.weather_icon, context.getResources().getIdentifier(defaultIconName, "drawable", context.getPackageName()));
		row.setViewVisibility(R.id.weather_icon, iconPresent ? View.VISIBLE : View.INVISIBLE);
		row.setViewVisibility(R.id.weather_icon_background, iconPresent ? View.VISIBLE : View.INVISIBLE);

		Location location = notificationModel.getLocation();
		String locationId = location.getId();
		// A null location id shows "?" as the title. Otherwise the info name is used, so getInfo
		// must be non-null whenever an id is set.
		String title = locationId == null ? "?" : location.getInfo().getName();
		String headline = "";
		// For example, a described sky gives "<localised sky>. <place>", while an empty, null or
		// expired description gives just the place name.
		if (weather.have && !weather.isExpired()) {
			String state = weather.sky.description.getValue();
			if (state != null) {
				if (!state.equals("")) {
					headline = SkyDescriptionLocale.get(state);
					headline += ". ";
				}
			}
		}
		headline += title;

		String forecast = "";
		// The wind line stays empty when weather is missing or expired, or when getWindText
		// returns null.
		if (weather.have && !weather.isExpired()) {
			String windText = getWindText(weather);
			if (windText != null) {
				forecast = Strings.get("Wind") + " " + windText;
			}
		}
		row.setTextViewText(R.id.top, headline);
		if (primaryTextColor != null) {
			row.setTextColor(R.id.top, primaryTextColor);
		}
		row.setTextViewText(R.id.bottom, forecast);
		if (secondaryTextColor != null) {
			row.setTextColor(R.id.bottom, secondaryTextColor);
		}
		row.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false, true));
		if (secondaryTextColor != null) {
			row.setTextColor(R.id.temperature, secondaryTextColor);
		}
		// Every theme branch in the constructor sets a background, "default" using zero.
		if (backgroundColor != null) {
			ViewTint.tintBackground(row, R.id.notification_layout, backgroundColor);
		}
		row.setViewVisibility(R.id.configure, showConfigure ? View.VISIBLE : View.GONE);
		// Opens settings in a new task, or reuses the settings activity if it is already on top.
		Intent startIntent = new Intent(context, NotificationSettingsActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 20 is kept apart from item codes.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 20, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		row.setOnClickPendingIntent(R.id.configure, pendingIntent);
	}

	/**
	 * Wraps a freshly filled notification_layout inside standard_notification_layout's container.
	 * removeAllViews runs first so the container holds only this one child.
	 */
	public RemoteViews createStandardView() {
		Context context = AppHost.getInstance().getContext();
		RemoteViews parent = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
		RemoteViews child = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		fillContentViews(child);
		parent.removeAllViews(R.id.notification_container);
		parent.addView(R.id.notification_container, child);
		return parent;
	}

    public void setBigViewEnabled(boolean big) {
        bigViewEnabled = big;
    }

	/**
	 * Passes the selected item id to the forecast view.
	 */
	public void setSelectedItemId(int selectedItemId) {
		forecastView.selectItem(selectedItemId);
	}
	public void setShowConfigure(boolean flag) {
		showConfigure = flag;
	}

	

    /**
     * Resolves the small icon drawable by name at run time. getIdentifier returns 0 when no
     * drawable has that name.
     */
    public int getSmallIconResId() {
		Context context = AppHost.getInstance().getContext();
        return context.getResources().getIdentifier(getTemperatureIconName(), "drawable", context.getPackageName());
    }

    /**
     * The stored value is in the cwf system's temperature unit and is converted to the current
     * system's unit first. For example, 21.6 gives "t22", -3.4 gives "t_3", -0.4 rounds to 0 and
     * gives "t0", 140 gives "t130" and -75 gives "t_60". NaN or expired weather gives the
     * transparent icon.
     */
    protected String getTemperatureIconName() {
        Weather weather = notificationModel.getModel().weather;
        float value = weather.temperature.getValue();
        UnitSystem cwf = UnitManager.getInstance().findUnitSystem("cwf");
        String toUnit = UnitManager.getInstance().getCurrentUnitSystem().getUnit("temperature");
        String fromUnit = cwf.getUnit("temperature");
        float result = UnitConverter.getInstance().convert(fromUnit, toUnit, value);

        if (weather.isExpired()) {
            result = Float.NaN;
        }

        String temperatureIconName = "ic_yowindow_transparent";

        if (!Float.isNaN(result)) {
            // icons exist for -60..130 degrees
            int deg = result >= 0 ? result > 130 ? 130 : Math.round(result) : result < -60 ? -60 : Math.round(result);
            temperatureIconName = deg >= 0 ? "t" + Integer.toString(deg) : "t_" + Integer.toString(Math.abs(deg));
        }
        return temperatureIconName;
    }

    /**
     * Returns null when the speed is NaN. Gusts are appended as "speed-gust" only when they are
     * not NaN and differ from the speed by more than 0.01 in absolute value, so 5 and 5.005 show
     * just 5. A variable direction replaces the bearing.
     */
    protected String getWindText(Weather weather) {
		Wind wind = weather.wind;

		float value = wind.speed.getValue();
		if (Float.isNaN(value)) return null;
		
		String windText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(value), false);
		float gust = wind.gustsSpeed.getValue();
		if (!Float.isNaN(gust) && Math.abs(Math.abs(value) - Math.abs(gust)) > 0.01) {
			windText += "-" + UnitManager.getInstance().formatValue("wind_speed", Math.abs(gust), false);
		}
		
		windText += " " + UnitLocale.getUnitName(UnitManager.getInstance().getCurrentUnitSystem().getUnit("wind_speed"));

		if (wind.direction.variable) {
			windText += " " + Strings.get("Variable");
		}
		else {
			float direction = wind.direction.getValue();
			if (!Float.isNaN(direction)) {
				windText += " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
			}
		}
		
		return windText;
    }
}
