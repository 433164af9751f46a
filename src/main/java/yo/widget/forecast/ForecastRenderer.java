/*
 * Draws the forecast widget in one call to createRemoteViews, after the setters have stored width,
 * selected day, buttons layout, icon set and interactivity. That call writes the display mode, the
 * header flag and the alpha into the shared style, has a new ForecastViewController build the
 * header and day row from it, then fills the buttons area and the row of times for the selected
 * day. The row of times reads the location's forecast at steps of TIME_STEP_HOURS in the moment's
 * time zone and stops at the day's end, the forecast's end or the width.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import rs.lib.locale.Strings;
import rs.lib.time.Clock;
import rs.lib.time.Moment;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetIcons;

/**
 * The forecast widget's views: the day cells drawn by ForecastViewController (the same piece the
 * notification uses) with the widget's look, and under them, when the widget is tall enough, a row
 * of times of the selected day (each opens the app at its time). With a buttons layout the
 * listener sets up the buttons (refresh, configuration).
 */
public class ForecastRenderer {
	/**
	 * The background without alpha, when the settings ask for no other.
	 */
	public static final int BACKGROUND_COLOR = 0x02192e;
	/**
	 * Spacing of the time row; with the width unknown it also sets the row's count, 24 / 3 = 8
	 * cells.
	 */
	private static final int TIME_STEP_HOURS = 3;

	public interface RendererListener {
		void setConfigurationButton(RemoteViews views);
	}

	public static class RendererStyle extends ForecastViewController.Style {
		public boolean showBackground;
		/**
		 * 0..1, applied to backgroundColor.
		 */
		public float backgroundAlpha = 1;
		public int iconColor;
		public int timeCellLayoutId;
		public String styleName;
		public boolean showIcons;
		public int theme;

		{
			// Instance initializer, so every RendererStyle starts with this highlight for the
			// selected day cell unless the caller sets another.
			highlightColor = 0x40808080;
		}
	}

	private final Context context;
	private final Location location;
	private final Moment moment;
	private final ForecastViewController.ItemIntentProvider itemIntentProvider;
	private final ForecastWidget.ActivityIntentProvider activityIntentProvider;
	private RendererStyle style;
	private RendererListener listener;
	private int width;
	private int height;
	private boolean timeRowVisible = true;
	private int buttonsLayoutId;
	private int selectedDay;
	private String displayMode;
	private boolean interactive = true;

	public ForecastRenderer(Context context, Location location, Moment moment, RendererStyle style, ForecastViewController.ItemIntentProvider itemIntentProvider,
			ForecastWidget.ActivityIntentProvider activityIntentProvider) {
		this.context = context;
		this.location = location;
		this.moment = moment;
		this.style = style;
		this.itemIntentProvider = itemIntentProvider;
		this.activityIntentProvider = activityIntentProvider;
	}

	public RemoteViews createRemoteViews() {
		// A display mode set on the renderer overrides the style's icon set, and stays in the
		// style after the draw.
		if (displayMode != null) style.iconSet = displayMode;
		style.showHeader = true;
		// Replaces the top byte of backgroundColor with the alpha and keeps the RGB: with
		// backgroundAlpha 0.6, round(153.0) = 153 = 0x99, so 0x02192e becomes 0x9902192e; without
		// a background the alpha is 0 and the colour fully transparent. Because the old alpha is
		// masked off, drawing again with the same style gives the same colour.
		int alpha = style.showBackground ? Math.round(style.backgroundAlpha * 255) : 0;
		style.backgroundColor = alpha << 24 | (style.backgroundColor & 0xffffff);
		// A new cell controller for every draw; it reads showHeader from the style when
		// constructed, which is why showHeader is set above.
		ForecastViewController cells = new ForecastViewController(context, location, moment, style, itemIntentProvider, activityIntentProvider);
		cells.setWidth(width);
		cells.selectItem(selectedDay);
		RemoteViews views = cells.createRemoteViews();
		// Empties the layout's buttons area first; with no buttons layout id (0) it stays empty.
		views.removeAllViews(R.id.forecast_buttons);
		if (buttonsLayoutId != 0) {
			RemoteViews buttons = new RemoteViews(context.getPackageName(), buttonsLayoutId);
			// When set, the listener wires the buttons (refresh, configuration) into the buttons
			// view before it is added.
			if (listener != null) listener.setConfigurationButton(buttons);
			views.addView(R.id.forecast_buttons, buttons);
		}
		views.removeAllViews(R.id.forecast_time_cells);
		// Hidden with GONE, the row takes no space and no time cells are built.
		views.setViewVisibility(R.id.forecast_time_cells, timeRowVisible ? View.VISIBLE : View.GONE);
		if (timeRowVisible) addTimeCells(views);
		return views;
	}

	/**
	 * Times every TIME_STEP_HOURS of the selected day (today: from now on), as many as the width
	 * holds.
	 */
	private void addTimeCells(RemoteViews views) {
		// Now is shifted in place to the location's wall time, so the Calendar fields below read
		// as local hours.
		float timeZone = moment.getTimeZone();
		Date localNow = Clock.now();
		Clock.toLocal(localNow, timeZone);
		Calendar time = Calendar.getInstance();
		time.setTime(localNow);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		if (selectedDay == 0) {
			// Today starts at the next step after the current hour: at 14:20 the minutes are
			// cleared, 14 % 3 = 2, so 1 hour is added and the row starts at 15:00; at 15:00 it
			// starts at 18:00.
			time.add(Calendar.HOUR_OF_DAY, TIME_STEP_HOURS - time.get(Calendar.HOUR_OF_DAY) % TIME_STEP_HOURS);
		}
		else {
			// Other days start at midnight, selectedDay days ahead.
			time.add(Calendar.DAY_OF_MONTH, selectedDay);
			time.set(Calendar.HOUR_OF_DAY, 0);
		}
		// The loop stops once the hours run past this day, so a row starting at 18:00 holds only
		// 18:00 and 21:00.
		int day = time.get(Calendar.DAY_OF_MONTH);
		int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
		// Width 0 means unknown and gives 8 cells; otherwise as many whole cells as fit, at least
		// 1: 500 px with 120 px cells gives 4.
		int count = width == 0 ? 24 / TIME_STEP_HOURS : Math.max(1, width / cellWidth);
		LocationInfo info = location.getInfo();
		DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, Strings.getLocale());
		for (int i = 0; i < count && time.get(Calendar.DAY_OF_MONTH) == day; i++) {
			Date localTime = time.getTime();
			// The forecast is looked up by GMT, so the local time is converted back with the same
			// time zone.
			Weather weather = location.weather.forecast.findWeather(new Date(Clock.toGmtMs(localTime, timeZone)));
			// A time past the forecast's end ends the row early.
			if (weather == null) break;
			RemoteViews cell = new RemoteViews(context.getPackageName(), style.timeCellLayoutId);
			cell.setTextViewText(R.id.cell_day, format.format(localTime));
			// Without data the temperature is left empty, but the cell is still added.
			cell.setTextViewText(R.id.cell_temperature, weather.have ? WeatherUtil.formatTemperature(weather, false, true) : "");
			if (style.textColor != null) {
				cell.setTextColor(R.id.cell_day, style.textColor);
				cell.setTextColor(R.id.cell_temperature, style.textColor);
			}
			int iconIndex = Host.getInstance().getHostModel().getWeatherIconPicker().pickForDayTime(weather, location.isNightAtGmt(new Date(Clock.toGmtMs(localTime, timeZone))));
			// An icon index of 0 or less means no icon; INVISIBLE keeps the icon's space, so the
			// cells stay aligned.
			cell.setViewVisibility(R.id.cell_icon, style.showIcons && iconIndex > 0 ? View.VISIBLE : View.INVISIBLE);
			if (style.showIcons && iconIndex > 0) {
				WidgetIcons.setWeatherIcon(cell, R.id.cell_icon, style.iconSet, WidgetIcons.getDefaultIconId(style.iconSet) + iconIndex);
			}
			// Non-interactive drawing leaves the time cells without tap actions.
			if (interactive) {
				// The cell's position and local time go to the activity intent, which opens the
				// app at that time.
				PendingIntent intent = activityIntentProvider.getActivityIntent(i, true, info, localTime);
				cell.setOnClickPendingIntent(R.id.forecast_cell, intent);
			}
			views.addView(R.id.forecast_time_cells, cell);
			time.add(Calendar.HOUR_OF_DAY, TIME_STEP_HOURS);
		}
	}

	public RendererStyle getRendererStyle() {
		return style;
	}

	/**
	 * Null makes the next draw build a new style.
	 */
	public void setRendererStyle(RendererStyle style) {
		this.style = style;
	}

	public void setListener(RendererListener listener) {
		this.listener = listener;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setTimeRowVisible(boolean visible) {
		timeRowVisible = visible;
	}

	public void setButtonsLayoutId(int layoutId) {
		buttonsLayoutId = layoutId;
	}

	/**
	 * Index into the day row, 0 being today; it both highlights that day cell and picks the day of
	 * the time row.
	 */
	public void setSelectedDay(int index) {
		selectedDay = index;
	}

	/**
	 * The icon set (WidgetIcons set id) of the cells.
	 */
	public void setDisplayMode(String iconSet) {
		displayMode = iconSet;
	}

	public void setInteractive(boolean value) {
		interactive = value;
	}
}
