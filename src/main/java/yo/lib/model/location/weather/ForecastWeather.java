/*
 * Turns the cached "forecast" answer into a list of GMT intervals, each with its own Weather. The
 * list is rebuilt from scratch on every reflect, so a missing answer or one without "intervals"
 * leaves it empty. MomentModel looks up the weather for a non-live moment through findWeather.
 */
package yo.lib.model.location.weather;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.time.TimeRange;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;

/**
 * The forecast for the location: weather by GMT time intervals.
 */
public class ForecastWeather extends LocationWeatherPart {
	public static class Interval {
		public Date start;
		public Date finish;
		public final Weather weather = new Weather();
	}

	private final ArrayList<Interval> myIntervals = new ArrayList<>();

	ForecastWeather(LocationWeather owner) {
		super(owner, WeatherRequest.FORECAST);
	}

	@Override
	protected void reflect(WeatherCacheEntity entity) {
		// Cleared before parsing so intervals of an older answer never mix with the new ones.
		myIntervals.clear();
		JSONArray intervals = entity == null || entity.getJson() == null ? null : entity.getJson().optJSONArray("intervals");
		for (int i = 0; intervals != null && i < intervals.length(); i++) {
			JSONObject node = intervals.optJSONObject(i);
			Interval interval = new Interval();
			// parseGmt gives null for a missing or malformed time.
			interval.start = Weather.parseGmt(node.optString("start", null));
			interval.finish = Weather.parseGmt(node.optString("finish", null));
			interval.weather.reflectJson(node.optJSONObject("weather"));
			myIntervals.add(interval);
		}
	}

	@Override
	protected void markDelta(LocationWeatherDelta delta) {
		delta.forecast = true;
	}

	@Override
	protected String findProviderId(Location location) {
		return location.getForecastProviderId();
	}

	/**
	 * From the first interval's start to the last one's finish; null without a forecast.
	 */
	public TimeRange getTimeRangeGmt() {
		if (myIntervals.isEmpty()) return null;
		// Takes the ends as listed, so the range spans the whole forecast only when the intervals
		// come in time order.
		return new TimeRange(myIntervals.get(0).start, myIntervals.get(myIntervals.size() - 1).finish);
	}

	/**
	 * The weather of the interval holding the GMT time, or null.
	 */
	public Weather findWeather(Date gmt) {
		for (Interval interval : myIntervals) {
			// Start is inclusive and finish exclusive: with 12:00–15:00 and 15:00–18:00, 15:00
			// falls in the second. On overlap the first listed interval wins.
			if (!gmt.before(interval.start) && gmt.before(interval.finish)) return interval.weather;
		}
		return null;
	}
}
