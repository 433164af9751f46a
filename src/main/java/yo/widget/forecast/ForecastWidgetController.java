/*
 * Drives one home-screen forecast widget. It sizes a ForecastRenderer from the launcher's reported
 * bounds or from a set config, styles it from the widget settings, and pushes the resulting
 * RemoteViews through AppWidgetManager. Taps on day cells come back as broadcasts to handleIntent,
 * which moves the shared moment and location, while other taps open the main activity.
 * startUpdates subscribes to moment and location changes and sets up forecast loading; stopUpdates
 * removes the listeners. The renderer keeps width, height, time row and style between redraws, so
 * those setters must run before createRemoteViews.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AppHost;
import rs.lib.Log2;
import rs.lib.time.Clock;
import rs.lib.time.Moment;
import rs.lib.util.ExceptionUtil;

import yo.app.activity.MainActivity;
import yo.app.R;
import yo.host.Host;
import yo.host.LocationChangeEvent;
import yo.host.service.ServiceHelper;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WidgetController;
import yo.widget.WidgetOptions;
import yo.widget.WidgetSettings;
import yo.widget.WidgetConfig;

public class ForecastWidgetController extends WidgetController implements Host.OrientationListener, ForecastRenderer.RendererListener {
	private final ForecastRenderer forecastRenderer;
	/**
	 * Widget bounds as read from the launcher's options bundle or restored state; updateViewParams
	 * feeds it to checkProblemWidgetSize.
	 */
	private WidgetConfig widgetOptions;

	public ForecastWidgetController(Context context, WidgetOptions widgetData) {
		super(context, widgetData);
		
		// Day-cell taps: a broadcast (or activity) carrying the widget id, location id and
		// formatted day date, which handleIntent later reads back under the "date" key.
		ForecastViewController.ItemIntentProvider itemIntentProvider = new ForecastViewController.ItemIntentProvider() {

			@Override
			public PendingIntent getItemIntent(int index, boolean upPending, LocationInfo info, Date date) {
				Intent intent = createIntent(upPending, index);
				putWidgetExtras(intent, date);
				// Each PendingIntent gets its own request code, because intents that differ only
				// in extras count as equal and FLAG_UPDATE_CURRENT would otherwise overwrite one
				// cell's extras with another's.
				return createPendingIntent(intent, upPending, nextRequestCode());
			}
		};
        ForecastWidget.ActivityIntentProvider activityIntentProvider = new ForecastWidget.ActivityIntentProvider() {
            @Override
            public PendingIntent getActivityIntent(int moreButtonId, boolean upPending, LocationInfo info, Date momentTime) {
                // Item id -1 marks an intent that selects no day; handleIntent ignores -1 when
                // setting the selected day.
                Intent intent = createIntent(upPending, -1);
				putLocationExtras(intent, info, momentTime);
				return createPendingIntent(intent, upPending, nextRequestCode());
            }
        };
		forecastRenderer = new ForecastRenderer(context, data.getLocation(), data.getMomentModel().moment, null, itemIntentProvider, activityIntentProvider);
		// Style is applied before sizing so the renderer already holds a style when the first
		// views are built.
		applyRendererStyle();
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int width, height;
		boolean showTime;
		// On API 15 and below with no config, the launcher's bounds are not read: a fixed width of
		// 640 px on tablets or 320 px otherwise, a 110 dp height and a visible time row are used.
		if (Build.VERSION.SDK_INT <= 15 && getConfig() == null) {
		    //for old devices
		    DisplayMetrics metrics = new DisplayMetrics();
		    WindowManager windowManager = (WindowManager) AppHost.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		    windowManager.getDefaultDisplay().getMetrics(metrics);

		    width = rs.lib.util.DeviceInfo.isTablet(context) ? 640 : 320;
		    height = LayoutUtils.convertDipToPixels(context, 110);
		    showTime = true;
		}
		else {
		    WidgetConfig config;
		    // Without a config the launcher's bounds are read and corrected; this path also stores
		    // them in the widgetOptions field and registers the orientation listener via
		    // checkProblemWidgetSize.
		    if (getConfig() == null) {
    			Bundle widgetOptions = getWidgetOptions();
    			this.widgetOptions = new WidgetConfig(widgetOptions);
    			config = checkProblemWidgetSize(this.widgetOptions);
            }
            else config = getConfig();
    		
    		// Portrait uses the min width and landscape the max one, matching how the launcher
    		// reports widget bounds for each orientation; the height is minHeight in both (in
    		// portrait checkProblemWidgetSize has copied the max height into it).
    		width = LayoutUtils.convertDipToPixels(context, isPortrait ? config.minWidth : config.maxWidth);
    		height = LayoutUtils.convertDipToPixels(context, config.minHeight);
    		Log2.log("init: ForecastWidgetController() isPortrait=" + isPortrait);
    		// The time row shows only at 124 dp or more, so a 110 dp widget hides it.
    		showTime = isTimeRowVisible(height);
		}
		forecastRenderer.setWidth(width);
		forecastRenderer.setHeight(height);
		forecastRenderer.setTimeRowVisible(showTime);
		// Control buttons and the listener are set only when per-widget options exist; otherwise
		// the renderer keeps its defaults.
		WidgetOptions styleHolder = getStyle().getOptions(getWidgetId());
		if (styleHolder != null) {
			if(styleHolder.isShowControls()) {
				forecastRenderer.setButtonsLayoutId(R.layout.forecast_buttons_cell_layout);
				forecastRenderer.setListener(this);
			}
			else {
				forecastRenderer.setButtonsLayoutId(0);
				forecastRenderer.setListener(null);
			}
		}
		forecastEnabled = true;
	}

	/**
	 * Returns a copy of the bounds, leaving the argument unchanged. A width outside the display,
	 * or zero or below, marks the report as unreliable; in portrait the width is then rebuilt from
	 * the display minus one forecast cell, e.g. 1080 px wide, a 180 px cell and density 3 give
	 * (1080 - 180) / 3 = 300 dp. Zero max width and heights are filled from the new min width and
	 * a 124 dp default.
	 */
	private WidgetConfig checkProblemWidgetSize(WidgetConfig widgetOptions) {
	    log("ForecastWidgetController", "checkProblemWidgetSize: %s", widgetOptions);
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = LayoutUtils.convertDipToPixels(context, widgetOptions.minWidth);
        // The smaller display side is the limit, so the check holds whichever way the display is
        // turned.
        int minLongestSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels); 
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // reported width lies outside the display bounds
        boolean isSuspiciousDevice = width > minLongestSize || width <= 0;
        
        WidgetConfig c = widgetOptions.copy();
        // Registering here means every call path that corrects bounds also gets orientation
        // callbacks, which stopUpdates removes.
        Host.getInstance().addOrientationListener(this);
        log("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
        if (isSuspiciousDevice && isPortrait ) {
            Resources resources = context.getResources();
            int horizontalMargin = resources.getDimensionPixelSize(R.dimen.forecast_cell_width);
            int customMinWidth = c.minWidth = (int) ((displayMetrics.widthPixels - horizontalMargin)/displayMetrics.density);
            if (c.maxWidth == 0) c.maxWidth = c.minWidth;
            if (c.minHeight == 0) c.minHeight = 124;
            if (c.maxHeight == 0) c.maxHeight = c.minHeight;
            log("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density,customMinWidth);
        }
        Log2.log("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + widgetOptions.minWidth + ", maxWidth=" + widgetOptions.maxWidth + ", minHeight="
                + widgetOptions.minHeight + ", maxHeight=" + widgetOptions.maxHeight + ", display.width=" + displayMetrics.widthPixels + ", display.height="
                + displayMetrics.heightPixels);
        // In portrait the height used is the max height (as reported, or filled above when zero),
        // copied into minHeight because the callers read minHeight.
        if (isPortrait) c.minHeight = c.maxHeight;
        log("ForecastWidgetController", "checkProblemWidgetSize: using %s", c);
        return c;
    }

    private PendingIntent createPendingIntent(Intent intent, boolean upPending, int requestCode) {
	    // upPending picks an activity launch; otherwise the intent is delivered as a broadcast to
	    // the widget provider.
	    return upPending ? PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent
                .getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * upPending intents open MainActivity, reusing a running top instance; the others go back to
     * ForecastWidgetProvider as an update action carrying the tapped item id.
     */
    private Intent createIntent(boolean upPending, int itemId) {
	    Intent intent = null;
	    if (upPending) {
	        intent = new Intent(getContext(), MainActivity.class);
	        intent.setAction("open");
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    }
	    else {
	        intent = new Intent(getContext(), ForecastWidgetProvider.class);
	        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        intent.putExtra("extra_item_id", itemId);
	    }
	    return intent;
    }

    /**
     * The date is written with Clock.formatDate and read back with Clock.parseDate in
     * handleIntent, so the two formats must match.
     */
    private void putWidgetExtras(Intent intent, Date date) {
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.getOptions().widgetId);
		intent.putExtra("locationId", data.getLocation().getId());
		intent.putExtra("date" , Clock.formatDate(date));
    }
	
	@Override
    public void onRestoreState(Bundle state) {
        super.onRestoreState(state);
        log("ForecastWidgetController", "onAppWidgetOptionsChanged");
        // Bounds are rebuilt from the restored bundle, then the renderer is resized from them.
        widgetOptions = new WidgetConfig(state);
        updateViewParams();
	}
	
    /**
     * Recomputes renderer size and time row from the corrected bounds, or from the config when one
     * is set, and redraws only when width or height changed and remote views are enabled.
     */
    private void updateViewParams() {
        WidgetConfig widgetOptions = checkProblemWidgetSize(this.widgetOptions);
        // A set config wins over launcher bounds, though checkProblemWidgetSize still runs and
        // registers the orientation listener.
        if (getConfig() != null) widgetOptions = getConfig();
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        
        // Portrait uses the min width and landscape the max one, as in the constructor.
        int width = LayoutUtils.convertDipToPixels(context, isPortrait ? widgetOptions.minWidth : widgetOptions.maxWidth);
        int oldWidth = forecastRenderer.getWidth();
        int height = LayoutUtils.convertDipToPixels(context, widgetOptions.minHeight);
        int oldHeight = forecastRenderer.getHeight();
        boolean isTimeRowVisible = isTimeRowVisible(height);
        log("ForecastWidgetController", "updateViewParams: width=%d, height=%d, isPortrait=%b, timeRowVisible=%b", width,
                height, isPortrait, isTimeRowVisible);
        
        forecastRenderer.setTimeRowVisible(isTimeRowVisible);
        forecastRenderer.setWidth(width);
        forecastRenderer.setHeight(height);
        if ((oldWidth != width || oldHeight != height) && isRemoteViewsEnabled()) {
            updateViews();
        }
    }

    private boolean isTimeRowVisible(int height) {
        // Height 0 counts as visible, so unknown bounds keep the time row. At density 2 the
        // threshold is 248 px: 220 px hides the row and 250 px shows it.
        return height==0 || height >= LayoutUtils.convertDipToPixels(context, 124);
    }
    
	protected void putLocationExtras(Intent intent, LocationInfo info, Date date) {
		intent.putExtra("locationId", info.getId());
		// Only activity intents built with a moment time carry "time"; handleIntent treats its
		// absence as no time chosen.
		if (date != null) {
		    intent.putExtra("time" , Clock.formatLocalTime(date));
		}
		intent.putExtra("appWidgetId", data.getOptions().widgetId);
	}
	
	@Override
	protected void startUpdates() {
		LocationWeather weather = data.getLocation().weather;
        // On API 21 and above, or when forced, the forecast is reloaded once if it needs updating,
        // instead of through the background auto-updater with long retry intervals.
        boolean isChromeBook = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (Log2.forceWeatherReload || isChromeBook) {
            ForecastWeather forecast = data.getLocation().weather.forecast;
            if (forecast.needUpdate()) {
                forecast.reload(false);
            }
        }
		else {
		    ForecastWeather forecast = weather.forecast;
	        WeatherUpdater updater = forecast.getAutoUpdater();
	        updater.background = true;
	        updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
	        forecast.setAutoUpdate(true);
		}

		// The first redraw is requested before the listeners are added, so the widget shows
		// current data even if no change event arrives.
		requestUpdate();
        data.getMomentModel().onChange.add(momentListener);
        Host.getInstance().getServiceHelper().onLocationChange.add(locationListener);
	}
	
	@Override
	protected void stopUpdates() {
        data.getMomentModel().onChange.remove(momentListener);
        Host.getInstance().getServiceHelper().onLocationChange.remove(locationListener);
		// Matches the registration made in checkProblemWidgetSize.
		Host.getInstance().removeOrientationListener(this);
	}
	
	@Override
	public void setConfigurationButton(RemoteViews views) {
	    // The configuration button and refresh controls are wired only for interactive widgets;
	    // ++requestCounter keeps this PendingIntent apart from the cell intents.
	    if (interactive) {
			updateRefreshControls(views);
			int id = ++requestCounter;
	        Intent intent = createIntent(ForecastWidgetConfigurationActivity.class); 
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
		}
	}
	
	private rs.lib.event.EventListener momentListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
		    // Events while refreshing are dropped, as in onDataChanged.
		    if (refreshing) return;
			MomentModelDelta delta = (MomentModelDelta)((rs.lib.event.EventData)event).data;
			// Only changes to weather, day, location or everything trigger a redraw.
			if (delta.all || delta.weather || delta.day || delta.location != null) {
				requestUpdate();
			}
		}
	};
	
	private rs.lib.event.EventListener locationListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
		    // Only events whose id matches this widget's location, ignoring case, are handled. An
		    // exact match on the id or resolved id copies the event's moment; a case-only match
		    // resets the moment to live instead.
		    LocationChangeEvent e = (LocationChangeEvent)event;
		    if (e.locationId.equalsIgnoreCase(data.getLocation().getId())) {
		        Moment moment = data.getMomentModel().moment;
		        Location location = data.getLocation();
			    if (ExceptionUtil.equal(location.getId(), e.locationId) || ExceptionUtil.equal(location.getResolvedId(), e.locationId)) {
		            moment.copyFrom(e.moment);
			    }
			    else {
				    moment.setLive();
			        moment.apply();
			    }
		    }
		}
	};

	@Override
	public void onOrientationChanged(boolean isPortrait) {
	    log("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);
        // Orientation changes are ignored on API 15 and below, where the constructor used fixed
        // sizes.
        if (Build.VERSION.SDK_INT > 15) {
            updateViewParams();
            onDataChanged();
        }
	}

	public void updateRemoteViews() {
		// Clearing the style forces applyRendererStyle to rebuild it on the next
		// createRemoteViews.
		forecastRenderer.setRendererStyle(null);
	}

	@Override
	protected void updateViews() {
		RemoteViews views = createRemoteViews();
		if (views != null) AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
	}

	@Override
	@Nullable
	public RemoteViews createRemoteViews() {
	    // Returns null when disposed, or when interactive and the service helper is not available,
	    // and updateViews then skips the update.
	    if (disposed) return null;
		WidgetOptions options = data.getOptions();
		// Non-interactive widgets always render day 0 as selected.
		int selectedDay = 0;
		if (interactive) {
			ServiceHelper serviceHelper = Host.getInstance().getServiceHelper();
			if (serviceHelper == null) return null;
	    	selectedDay = serviceHelper.getSelectedDay(options.widgetId);
		}

		log("ForecastWidgetController", "createView: id=%d, selectedDay=%d", options.widgetId, selectedDay);
		forecastRenderer.setSelectedDay(selectedDay);
		WidgetSettings style = getStyle();
		forecastRenderer.setDisplayMode(style.getColorStyle());
		WidgetOptions styleHolder = getStyle().getOptions(getWidgetId());
        // Rebuilds the style only if its name changed, so colour settings changed elsewhere take
        // effect on the next redraw.
        applyRendererStyle();
		if (styleHolder != null) {
			if(styleHolder.isShowControls()) {
				forecastRenderer.setButtonsLayoutId(R.layout.forecast_buttons_cell_layout);
				forecastRenderer.setListener(this);
			}
			else {
				forecastRenderer.setButtonsLayoutId(0);
				forecastRenderer.setListener(null);
			}
		}
		return forecastRenderer.createRemoteViews();
	}

    private void applyRendererStyle() {
        WidgetSettings style = getStyle();
        String styleName = style.getColorStyle();
        // The style name is compared ignoring case, so a style with the same name is not rebuilt
        // even if its colours differ.
        if (forecastRenderer.getRendererStyle() == null || !forecastRenderer.getRendererStyle().styleName.equalsIgnoreCase(styleName)){
            // The renderer's background colour is forced fully opaque here; transparency comes
            // only from backgroundAlpha.
            int backgroundColor = 0xff000000|ForecastRenderer.BACKGROUND_COLOR;
		    // Theme 0 uses a fixed colour; theme 2 takes the text colour, sets hue 0 and raises
		    // saturation and value to at least 0.7, so white text (S 0, V 1) gives a light red.
		    if (style.theme == 0) backgroundColor = 0xffaf1900;
            else
		    if (style.theme == 2) {
		        float[] hsv = new float[3];
    		    Color.colorToHSV(style.textColor, hsv);
    		    hsv[0]=0;
    		    hsv[1]=Math.max(hsv[1], 0.7f);
    		    hsv[2]=Math.max(hsv[2], 0.7f);
    		    backgroundColor = Color.HSVToColor(hsv);
		    }
		    
		    ForecastRenderer.RendererStyle s = new ForecastRenderer.RendererStyle();
		    s.showBackground = true;
		    s.textColor = style.textColor;
		    s.backgroundAlpha = style.getBackgroundAlpha();
		    s.backgroundColor = backgroundColor;
		    s.iconColor = style.textColor;
		    s.layoutId = R.layout.forecast_widget_layout;
			s.liveDayCellLayoutId = R.layout.forecast_widget_live_day_cell;
			s.dayCellLayoutId = R.layout.forecast_widget_day_cell;
			s.timeCellLayoutId = R.layout.forecast_widget_time_cell;
			s.styleName = style.getColorStyle();
			s.showIcons = true;
			s.theme = style.theme;
			forecastRenderer.setRendererStyle(s);
        }
    }

	@Override
	public void handleIntent(Intent intent) {
		log("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", data.getOptions().widgetId, intent);
		Bundle extras = intent.getExtras();
		// Intents without a location id, such as plain refresh broadcasts, are ignored.
		String locationId = extras.getString("locationId");
		if (locationId == null) return;
		String dateText = extras.getString("date");
		Date date = Clock.parseDate(dateText);
		String timeText = extras.getString("time");
		Date localTime = Clock.parseLocalTime(timeText);
		log("ForecastWidgetController","onReceive: dateText="+dateText+", timeText="+timeText);
		log("ForecastWidgetController","onReceive: date="+date+", localTime="+localTime);
		if (data != null) {
			MomentModel momentModel = data.getMomentModel();
			Moment moment = momentModel.moment;
			boolean updated = false;
			// A date moves the moment to that day unless it is already that day's "day" part; a
			// time moves it to that exact local time; with neither, a non-live moment is set back
			// to live.
			if (date != null) {
				if(Clock.getDayDelta(moment.getLocalTime(),date)!=0 || !"day".equals(moment.getDayPart())){
					moment.setLocalDay(date);
					updated = true;
				}
			}
			else if (localTime != null) {
				if (moment.getLocalTimeMs()!=localTime.getTime()){
					moment.setLocalTime(localTime);
					updated = true;
				}
			}
			else if (!moment.isLive()){
				moment.setLive();
				updated = true;
			}
			
			ServiceHelper controller = Host.getInstance().getServiceHelper();
			// -1 and a missing extra both leave the selected day unchanged.
			if (intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1) {
				controller.setSelectedDay(data.getOptions().widgetId, intent.getExtras().getInt("extra_item_id"));
			}
			String currId = controller.getLocationId();
			String currResolvedId = Host.getInstance().getHostModel().getLocationManager().resolveId(currId);
			
			// A tap that changes nothing on the location already shown opens the app at that
			// moment; any change sets the location and moment, then invalidates and applies the
			// whole moment model so every view refreshes.
			if (!updated && (ExceptionUtil.equal(currId, locationId) || ExceptionUtil.equal(currResolvedId, locationId)))
				onSameMomentSelected(dateText, timeText);
			else {
				controller.setLocation(locationId, moment);
				moment.apply();
				momentModel.invalidateAll();
				momentModel.apply();
			}
		}
	}

	/**
	 * The moment tapped is already shown: the app opens at it.
	 */
	private void onSameMomentSelected(String dateText, String timeText) {
		openAppAt(dateText, timeText);
	}

	@Override
	public void onDataChanged() {
        // While a refresh runs, data changes do not queue another redraw.
        if (refreshing) {
            return;
        }
		requestUpdate();
	}
	
	@Override
	public void setConfig(WidgetConfig config) {
	    super.setConfig(config);
	    // A new config replaces the launcher bounds at once and redraws if the size changed.
	    updateViewParams();
	}
	
	@Override
	public void setInteractive(boolean interactive) {
	    super.setInteractive(interactive);
	    // The renderer keeps its own flag, used when it builds cell intents and controls.
	    forecastRenderer.setInteractive(interactive);
	}
}
