package yo.lib.model.weather;

import android.net.Uri;

import yo.lib.model.server.YoServer;

/**
 * What to ask the server: "current" or "forecast" weather for a location, from a provider and a
 * station (null for the location's defaults).
 */
public class WeatherRequest {
	public static final String CURRENT = "current";
	public static final String FORECAST = "forecast";

	public String locationId;
	public String requestId;
	public String providerId;
	public String stationId;
	/**
	 * Asked for a widget or the notification rather than the app on screen.
	 */
	public boolean background;
	/**
	 * Ask the server even when the cache holds a fresh answer.
	 */
	public boolean ignoreLocalCache;

	public WeatherRequest(String locationId, String requestId) {
		this.locationId = locationId;
		this.requestId = requestId;
	}

	public String getUrl() {
		// Always carries request and location, e.g. "/server?request=forecast&location=<id>".
		Uri.Builder b = Uri.parse(YoServer.geti().getServerScriptUrl()).buildUpon()
			.appendQueryParameter("request", requestId)
			.appendQueryParameter("location", locationId);
		// Null provider or station is left out, so the server uses the location's default.
		// ignoreLocalCache is never sent; only the task reads it.
		if (providerId != null) b.appendQueryParameter("provider", providerId);
		if (stationId != null) b.appendQueryParameter("station", stationId);
		if (background) b.appendQueryParameter("background", "1");
		return b.build().toString();
	}

	@Override
	public String toString() {
		return "WeatherRequest(locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId + ", stationId=" + stationId + ")";
	}
}
