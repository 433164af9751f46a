/*
 * Draws one location's forecast as RemoteViews. Header visibility comes from the style at
 * construction; the setters then give width, column count and selected index, and each
 * createRemoteViews call builds a fresh view tree from the location's current weather and
 * forecast. Days are counted in the moment's time zone, at local noon, and converted back to GMT
 * for the forecast lookup. createCell draws one day and gives it the item intent for its index,
 * the selected flag, the location info and the cell's day.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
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
import yo.widget.view.ViewTint;

/**
 * Draws a location's forecast into RemoteViews: an optional header with the location name, then a
 * row of day cells, the first one today with the current weather (the live cell), the others each
 * day's weather at noon, as far as the forecast reaches. One cell is selected (highlighted); each
 * cell's tap is the item intent of its index and day.
 */
public class ForecastViewController {
	/** Without alpha; callers add it. */
	public static final int defaultAccentColor = 0x2196F3;

	public static class Style {
		public int layoutId;
		public int liveDayCellLayoutId;
		public int dayCellLayoutId;
		public boolean showHeader;
		public boolean showForecast = true;
		public boolean showDividers;
		public int dividerColor;
		/** The live cell's day label. */
		public int accentColor = defaultAccentColor | 0xff000000;
		/** The selected cell's background. */
		public int highlightColor;
		public int backgroundColor;
		/** Null leaves the layout's (system) text colour. */
		public Integer textColor;
		/** A WidgetIcons set id: "color", "colorBright", "shape". */
		public String iconSet = "color";
	}

	public interface ItemIntentProvider {
		PendingIntent getItemIntent(int index, boolean current, LocationInfo info, Date date);
	}

	private final Context myContext;
	private final Location myLocation;
	private final Moment myMoment;
	private final Style myStyle;
	private final ItemIntentProvider myItemIntentProvider;
	private final ForecastWidget.ActivityIntentProvider myActivityIntentProvider;
	private boolean myHeaderVisible;
	private int myWidth;
	/**
	 * Upper bound on the cells, and the count used when the width is unknown.
	 */
	private int myColumnCount = 8;
	private int mySelectedItem;

	public ForecastViewController(Context context, Location location, Moment moment, Style style, ItemIntentProvider itemIntentProvider, ForecastWidget.ActivityIntentProvider activityIntentProvider) {
		myContext = context;
		myLocation = location;
		myMoment = moment;
		myStyle = style;
		myItemIntentProvider = itemIntentProvider;
		myActivityIntentProvider = activityIntentProvider;
		// Copied from the style only here; a later change to the style's showHeader needs
		// setHeaderVisible.
		myHeaderVisible = style.showHeader;
	}

	public void setHeaderVisible(boolean visible) {
		myHeaderVisible = visible;
	}

	/**
	 * The width in pixels the row may take; 0 means unknown, then the column count decides.
	 */
	public void setWidth(int width) {
		myWidth = width;
	}

	public void setColumnCount(int count) {
		myColumnCount = count;
	}

	public void selectItem(int index) {
		mySelectedItem = index;
	}

	public RemoteViews createRemoteViews() {
		RemoteViews views = new RemoteViews(myContext.getPackageName(), myStyle.layoutId);
		ViewTint.tintBackground(views, R.id.forecast_layout, myStyle.backgroundColor);
		LocationInfo info = myLocation.getInfo();
		views.setViewVisibility(R.id.forecast_header, myHeaderVisible ? View.VISIBLE : View.GONE);
		if (myHeaderVisible) {
			// Without location info yet the header shows "?", and the tap intent gets a null info.
			views.setTextViewText(R.id.forecast_header, info == null ? "?" : info.getName());
			if (myStyle.textColor != null) views.setTextColor(R.id.forecast_header, myStyle.textColor);
			// The header tap opens the app live at the location: index -1 and a null date.
			views.setOnClickPendingIntent(R.id.forecast_header, myActivityIntentProvider.getActivityIntent(-1, true, info, null));
		}
		views.removeAllViews(R.id.forecast_cells);
		views.setViewVisibility(R.id.forecast_cells, myStyle.showForecast ? View.VISIBLE : View.GONE);
		// With the forecast off, the cells container is emptied and hidden and no weather is read.
		if (!myStyle.showForecast) return views;

		Calendar day = Calendar.getInstance();
		// Starts from today's local date at noon, so each later day is looked up at its own noon.
		day.setTime(toLocal(Clock.now()));
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		int count = getCellCount();
		for (int i = 0; i < count; i++) {
			// Cell 0 shows the current weather, not a forecast at noon; the others look up their
			// local noon converted to GMT.
			Weather weather = i == 0 ? myLocation.weather.current.weather : myLocation.weather.forecast.findWeather(new Date(Clock.toGmtMs(day.getTime(), myMoment.getTimeZone())));
			// A missing weather ends the row, so a forecast ending early gives fewer cells than
			// the count, and no current weather gives no cells at all.
			if (weather == null) break;
			views.addView(R.id.forecast_cells, createCell(i, day.getTime(), weather, info));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return views;
	}

	private Date toLocal(Date gmt) {
		// The shifted value is the same Date object passed in, since Clock.toLocal's result isn't
		// used.
		Clock.toLocal(gmt, myMoment.getTimeZone());
		return gmt;
	}

	private int getCellCount() {
		// Width 0 takes the column count; otherwise as many minimum-width cells as fit, capped by
		// the column count and never below 1: 500 px with 60 px cells gives 8, so min(8, 8) = 8,
		// while 40 px gives max(1, 0) = 1.
		if (myWidth == 0) return myColumnCount;
		int byWidth = myWidth / myContext.getResources().getDimensionPixelSize(R.dimen.forecast_cell_min_width);
		return Math.max(1, Math.min(myColumnCount, byWidth));
	}

	private RemoteViews createCell(int index, Date day, Weather weather, LocationInfo info) {
		boolean live = index == 0;
		RemoteViews cell = new RemoteViews(myContext.getPackageName(), live ? myStyle.liveDayCellLayoutId : myStyle.dayCellLayoutId);
		boolean selected = index == mySelectedItem;
		// Only the selected cell gets highlightColor; the others are tinted with 0.
		ViewTint.tintBackground(cell, R.id.forecast_cell, selected ? myStyle.highlightColor : 0);
		// The live cell never shows a divider; the others only when showDividers is on.
		cell.setViewVisibility(R.id.cell_divider, myStyle.showDividers && !live ? View.VISIBLE : View.GONE);
		ViewTint.tintBackground(cell, R.id.cell_divider, myStyle.dividerColor);

		// The live cell reads "Today", the others the short weekday name in the app's locale.
		cell.setTextViewText(R.id.cell_day, live ? Strings.get("Today") : new SimpleDateFormat("EEE", Strings.getLocale()).format(day));
		// The live label always takes the accent colour; other labels keep the layout's colour
		// when textColor is null.
		if (live) cell.setTextColor(R.id.cell_day, myStyle.accentColor);
		else if (myStyle.textColor != null) cell.setTextColor(R.id.cell_day, myStyle.textColor);

		// Only the live cell checks for night, at the current time and only with location info;
		// forecast cells pass false, as they stand for noon.
		boolean isNight = live && myLocation.getInfo() != null && myLocation.isNightAtGmt(Clock.now());
		int iconIndex = Host.getInstance().getHostModel().getWeatherIconPicker().pickForDayTime(weather, isNight);
		cell.setViewVisibility(R.id.cell_icon, iconIndex > 0 ? View.VISIBLE : View.INVISIBLE);
		if (iconIndex > 0) {
			WidgetIcons.setWeatherIcon(cell, R.id.cell_icon, myStyle.iconSet, WidgetIcons.getDefaultIconId(myStyle.iconSet) + iconIndex);
		}

		cell.setTextViewText(R.id.cell_temperature, weather.have ? WeatherUtil.formatTemperature(weather, false, true) : "");
		if (myStyle.textColor != null) cell.setTextColor(R.id.cell_temperature, myStyle.textColor);

		// The tap hands over the cell's index, whether it is the selected one, and the cell's
		// local noon date.
		cell.setOnClickPendingIntent(R.id.forecast_cell, myItemIntentProvider.getItemIntent(index, selected, info, day));
		return cell;
	}
}
