/*
 * Reads the cached "current" answer into one Weather and gives it an expiry time counted from the
 * observation time, or from the download time when the answer has none. LocationWeatherPart picks
 * the cache entry and calls reflect and markDelta, so listeners of LocationWeather see the current
 * flag.
 */
package yo.lib.model.location.weather;

import java.util.Date;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;

/**
 * The weather observed now at the location. It counts as expired two hours after the
 * observation, or four with the presentation-safe age (for screens updated rarely).
 */
public class CurrentWeather extends LocationWeatherPart {
	/**
	 * 2 h is 7,200,000 ms; an observation at 12:00 expires at 14:00, or at 16:00 with the safe
	 * age.
	 */
	private static final long EXPIRATION_AGE_MS = 2 * 60 * 60 * 1000;
	private static final long PRESENTATION_SAFE_EXPIRATION_AGE_MS = 4 * 60 * 60 * 1000;

	public final Weather weather = new Weather();
	/**
	 * Read only inside reflect, so a change applies from the next cached answer on.
	 */
	public boolean presentationSafeExpirationAge = false;

	CurrentWeather(LocationWeather owner) {
		super(owner, WeatherRequest.CURRENT);
	}

	@Override
	protected void reflect(WeatherCacheEntity entity) {
		weather.reflectJson(entity == null ? null : entity.getJson());
		// Cleared first so an empty or missing answer leaves no stale expiry.
		weather.expireTime = null;
		if (!weather.have) return;
		// entity is not null here, since reflectJson(null) leaves have false.
		Date base = weather.updateTime != null ? weather.updateTime : entity.getDownloadTimeAsDate();
		weather.expireTime = new Date(base.getTime() + (presentationSafeExpirationAge ? PRESENTATION_SAFE_EXPIRATION_AGE_MS : EXPIRATION_AGE_MS));
	}

	@Override
	protected void markDelta(LocationWeatherDelta delta) {
		delta.current = true;
	}

	@Override
	protected String findProviderId(Location location) {
		return location.getCurrentProviderId();
	}

	@Override
	protected String findStationId(Location location) {
		LocationInfo info = location.getInfo();
		// Null sends the request without a station parameter.
		return info == null || info.getStationInfo() == null ? null : info.getStationInfo().getId();
	}
}
