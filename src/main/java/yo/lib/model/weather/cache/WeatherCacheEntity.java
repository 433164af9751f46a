package yo.lib.model.weather.cache;

import org.json.JSONObject;

import java.util.Date;

import rs.lib.RsError;
import rs.lib.time.Clock;
import yo.lib.model.weather.model.Weather;

/**
 * The last answer for one location, request ("current" or "forecast") and provider: its JSON, when
 * it was asked, how long it stays fresh, and the error of the last ask if that failed (the JSON of
 * the last good answer is kept then).
 */
public class WeatherCacheEntity {
	/**
	 * Lower bound on the wait between asks, in seconds.
	 */
	private static final long MIN_UPDATE_DELAY_SEC = 60;

	private final String myLocationId;
	private final String myRequestId;
	private final String myProviderId;
	private String myStationId;
	private JSONObject myJson;
	private Date myDownloadTime;
	private long myExpireAgeSec;
	private Date myExpireTime;
	private RsError myError;

	public WeatherCacheEntity(String locationId, String requestId, String providerId) {
		myLocationId = locationId;
		myRequestId = requestId;
		myProviderId = providerId;
	}

	/**
	 * Seconds to wait after a good download before asking again.
	 */
	public static long getUpdateDelaySec(long expireAgeSec) {
		// An expiry age of 30 s gives 60; 1800 s gives 1800.
		return Math.max(expireAgeSec, MIN_UPDATE_DELAY_SEC);
	}

	void setResult(String stationId, JSONObject json, long expireAgeSec) {
		Date now = Clock.now();
		myStationId = stationId;
		myJson = json;
		// A good answer clears the error of an earlier failed ask.
		myError = null;
		myDownloadTime = now;
		myExpireAgeSec = expireAgeSec;
		// With an expiry age of 1800 s, the answer expires 30 minutes after download.
		myExpireTime = new Date(now.getTime() + expireAgeSec * 1000);
	}

	/**
	 * JSON and expiry are kept, so a failure does not expire a still-fresh answer; only the ask
	 * time and error change.
	 */
	void setError(String stationId, RsError error) {
		myStationId = stationId;
		myError = error;
		myDownloadTime = Clock.now();
	}

	public boolean isExpired() {
		// With no JSON it is always expired. It becomes expired at the expiry time itself.
		return myJson == null || !Clock.now().before(myExpireTime);
	}

	public String getLocationId() {
		return myLocationId;
	}

	public String getRequestId() {
		return myRequestId;
	}

	/**
	 * The provider asked for, null for the location's default.
	 */
	public String getProviderId() {
		return myProviderId;
	}

	/**
	 * The station asked for, null for the location's default.
	 */
	public String getStationId() {
		return myStationId;
	}

	public JSONObject getJson() {
		return myJson;
	}

	/**
	 * GMT time of the last ask, e.g. "2017-06-05T14:30:00Z".
	 */
	public String getDownloadTime() {
		return myDownloadTime == null ? null : Weather.formatGmt(myDownloadTime);
	}

	public Date getDownloadTimeAsDate() {
		return myDownloadTime == null ? null : Clock.copy(myDownloadTime);
	}

	public long getExpireAgeSec() {
		return myExpireAgeSec;
	}

	public RsError getError() {
		return myError;
	}
}
