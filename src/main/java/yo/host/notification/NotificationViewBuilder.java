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

/**
 * Builds the RemoteViews for one notification render from the current theme and model; a new
 * builder is made on each rebuild.
 */
public class NotificationViewBuilder {
	private Integer backgroundColor;

	private Integer secondaryTextColor;

	private Integer primaryTextColor;
    protected NotificationModel notificationModel;
    private boolean bigViewEnabled;
    private boolean showConfigure;
    private ForecastViewController forecastView;
	
	public NotificationViewBuilder(NotificationModel notificationModel) {
        this.notificationModel = notificationModel;

		// "default" and unknown themes keep text colors null so system colors apply; a background
		// of 0 is still tinted.
		String theme = NotificationSettings.getTheme();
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
			// Last case, so leaving out break does not fall through.
			case "night": {
				backgroundColor = 0xFF000000;
				primaryTextColor = 0xFFFFFFFF;
				secondaryTextColor = 0xB3FFFFFF;
			}
		}
		
		Context context = AppHost.getInstance().getContext();
		ForecastViewController.ItemIntentProvider broadcastIntentProvider = new ForecastViewController.ItemIntentProvider() {
        	@Override
        	public PendingIntent getItemIntent(int index, boolean current, LocationInfo lo, Date date) {
				PendingIntent result;
				// The current cell opens the app for that date; other cells broadcast to the
				// controller, which changes the selection.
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
					// Request codes differ per index (index+1) so FLAG_UPDATE_CURRENT does not
					// merge the cells' intents into one.
					result = PendingIntent.getBroadcast(context, broadcastRequestCode(index), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				return result;
			}
        };

		ForecastWidget.ActivityIntentProvider activityIntentProvider = new ForecastWidget.ActivityIntentProvider() {
			@Override
			public PendingIntent getActivityIntent(int index, boolean current, LocationInfo lo, Date date) {
				Context context = AppHost.getInstance().getContext();
        		String timeString = date == null ? null : Clock.formatLocalTime(date);

				Intent activityIntent = OngoingNotificationController.createOpenIntent(context, notificationModel.getLocation().getId(), null, timeString);
                putLocationExtras(activityIntent, lo, date);
				return PendingIntent.getActivity(context, activityRequestCode(index), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};
		
		ForecastViewController.Style s = createForecastStyle();
		forecastView = new ForecastViewController(context, notificationModel.getLocation(), notificationModel.getMoment(), s, broadcastIntentProvider, activityIntentProvider);
		forecastView.setHeaderVisible(false);
		float width = DisplayUtil.getScreenWidthDp(context);
        // The forecast is laid out for the full screen width in pixels, split into 8 columns.
        forecastView.setWidth(LayoutUtils.convertDipToPixels(context, width));
		forecastView.setColumnCount(8);
	}

    protected void putLocationExtras(Intent activityIntent, LocationInfo lo, Date date) {
        activityIntent.putExtra("locationId", lo.getId());
        if (date != null) {
            activityIntent.putExtra("time", Clock.formatLocalTime(date));
        }
    }

    protected int activityRequestCode(int index) {
		// Offset by 10 so activity codes for indexes 0..7 (10..17) avoid broadcast codes 1..8 and
		// the settings code 20.
		return index + 10;
	}

	private ForecastViewController.Style createForecastStyle() {

		ForecastViewController.Style s = new ForecastViewController.Style();

		s.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
		s.dayCellLayoutId = R.layout.forecast_day_cell_layout;

		s.showHeader = false;
		s.showForecast = true;

		s.layoutId = R.layout.forecast_notification_layout;
	
		s.showDividers = true;
		s.dividerColor = 0x21FFFFFF;

		// Forces a fully opaque alpha on the default accent color.
		s.accentColor = ForecastViewController.defaultAccentColor | 0xff000000;
		s.iconSet = "color";
		
		String theme = NotificationSettings.getTheme();
		
		switch (theme) {
			case "day": {
				s.backgroundColor = 0xFFFFFFFF;
				s.highlightColor = 0xFF658AA4;
				s.textColor = 0x8A000000;
				break;
			}
			case "night": {
				s.backgroundColor = 0xFF000000;
				s.textColor = 0xB3FFFFFF;
				s.highlightColor = 0xFF658AA4;
				s.iconSet = "colorBright";
				break;
			}
			default: {
				s.highlightColor = 0xFF658AA4;
				s.backgroundColor = 0;
				break;
			}
		}
		
		return s;
	}

	private PendingIntent createActivityIntent(Date date, int requestCode) {
		Context context = AppHost.getInstance().getContext();
		return PendingIntent.getActivity(context, requestCode, OngoingNotificationController.createOpenIntent(context, notificationModel.getLocation().getId(), Clock.formatDate(date), null), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected int broadcastRequestCode(int index) {
		return index + 1;
	}

	public void applyTo(NotificationCompat.Builder builder) {
		applyContent(builder);
		if (bigViewEnabled) {
			RemoteViews bigViews = forecastView.createRemoteViews();
			fillBigView(bigViews);
			builder.setCustomBigContentView(bigViews);
		}
	}

	private void fillBigView(RemoteViews parent) {
		Context context = AppHost.getInstance().getContext();
		RemoteViews standardViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		// The configure button is shown only in the expanded view; the flag is cleared again so a
		// later standard view hides it.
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

	protected void fillContentViews(RemoteViews row) {
		Context context = AppHost.getInstance().getContext();
        MomentModel model = notificationModel.getModel();
        Weather w = model.weather;
		String defaultIconName = "ic_yowindow";
        int iconId = Host.getInstance().getHostModel().getWeatherIconPicker().pickForDayTime(w, model.isNight());
		if (iconId != -1) {
			defaultIconName = "weather_icons_color_large_" + StringUtil.zeroPad(iconId);
		}

		// iconId -1 still yields an icon name, the default one; only WeatherIcon.UNSUPPORTED hides
		// the icon.
		boolean iconPresent = iconId == WeatherIcon.UNSUPPORTED ? false : true;
		row.setImageViewResource(R.id.weather_icon, context.getResources().getIdentifier(defaultIconName, "drawable", context.getPackageName()));
		row.setViewVisibility(R.id.weather_icon, iconPresent ? View.VISIBLE : View.INVISIBLE);
		row.setViewVisibility(R.id.weather_icon_background, iconPresent ? View.VISIBLE : View.INVISIBLE);

		Location location = notificationModel.getLocation();
		String locationId = location.getId();
		// Without a location id the title shows "?".
		String title = locationId == null ? "?" : location.getInfo().getName();
		String headline = "";
		// Expired or missing weather leaves the headline as the location name, with no wind line.
		if (w.have && !w.isExpired()) {
			String state = w.sky.description.getValue();
			if (state != null) {
				if (!state.equals("")) {
					headline = SkyDescriptionLocale.get(state);
					headline += ". ";
				}
			}
		}
		headline += title;

		String forecast = "";
		if (w.have && !w.isExpired()) {
			String windText = getWindText(w);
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
		row.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(w, false, true));
		if (secondaryTextColor != null) {
			row.setTextColor(R.id.temperature, secondaryTextColor);
		}
		if (backgroundColor != null) {
			ViewTint.tintBackground(row, R.id.notification_layout, backgroundColor);
		}
		row.setViewVisibility(R.id.configure, showConfigure ? View.VISIBLE : View.GONE);
		Intent startIntent = new Intent(context, NotificationSettingsActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// 134217728 is PendingIntent.FLAG_UPDATE_CURRENT; request code 20 is kept apart from item
		// codes.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 20, startIntent, 134217728);
		row.setOnClickPendingIntent(R.id.configure, pendingIntent);
	}

	public RemoteViews createStandardView() {
		Context context = AppHost.getInstance().getContext();
		int layoutId = R.layout.standard_notification_layout;
		RemoteViews parent = new RemoteViews(context.getPackageName(), layoutId);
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

	

    public int getSmallIconResId() {
		Context context = AppHost.getInstance().getContext();
        String tempIconName = getTemperatureIconName();
        int iconId = context.getResources().getIdentifier(tempIconName, "drawable", context.getPackageName());
		return iconId;
    }

    protected String getTemperatureIconName() {
        Weather weather = notificationModel.getModel().weather;
        float value = weather.temperature.getValue();
        UnitSystem conv = UnitManager.getInstance().findUnitSystem("cwf");
        String from = UnitManager.getInstance().getCurrentUnitSystem().getUnit("temperature");
        String fromKey = conv.getUnit("temperature");
        // The value is converted from the "cwf" unit system into the user's current temperature
        // unit before picking an icon.
        float result = UnitConverter.getInstance().convert(fromKey, from, value);

        if (weather.isExpired()) {
            result = Float.NaN;
        }

        // Used when the temperature is unknown or expired.
        String temperatureIconName = "ic_yowindow_transparent";

        if (!Float.isNaN(result)) {
            // icons exist for -60..130 degrees
            int deg = result >= 0 ? result > 130 ? 130 : Math.round(result) : result < -60 ? -60 : Math.round(result);
            temperatureIconName = deg >= 0 ? "t" + Integer.toString(deg) : "t_" + Integer.toString(Math.abs(deg));
        }
        return temperatureIconName;
    }

    protected String getWindText(Weather w) {
		Wind wd = w.wind;

		float value = wd.speed.getValue();
		if (Float.isNaN(value)) return null;
		
		String windText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(value), false);
		float gust = wd.gustsSpeed.getValue();
		// Gusts are added as a range only when they differ from the speed by more than 0.01; e.g.
		// 5 and 9 give "5-9".
		if (!Float.isNaN(gust) && Math.abs(Math.abs(value) - Math.abs(gust)) > 0.01) {
			windText += "-" + UnitManager.getInstance().formatValue("wind_speed", Math.abs(gust), false);
		}
		
		windText += " " + UnitLocale.getUnitName(UnitManager.getInstance().getCurrentUnitSystem().getUnit("wind_speed"));

		// Variable wind shows a word instead of a direction; a NaN direction is left out.
		if (wd.direction.variable) {
			windText += " " + Strings.get("Variable");
		}
		else {
			float direction = wd.direction.getValue();
			if (!Float.isNaN(direction)) {
				windText += " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
			}
		}
		
		return windText;
    }
}
