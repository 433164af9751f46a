package yo.lib.model.weather.model;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.time.Clock;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;

/**
 * Weather at one time: what the server answers in its "weather" node. Values are in the units of
 * the "cwf" unit system (c, mps, mbar).
 */
public class Weather {
	public static class Sky {
		public final YoString description = new YoString();
		/**
		 * clear, fair, partlyCloudy, mostlyCloudy or overcast.
		 */
		public final YoString clouds = new YoString();
		/**
		 * no, rain or snow, with intensity light, regular or heavy.
		 */
		public String precipitationMode;
		public String precipitationIntensity;
	}

	/**
	 * When false there is no weather, and every other field is cleared by reflectJson.
	 */
	public boolean have;
	public final Sky sky = new Sky();
	public final YoNumber temperature = new YoNumber();
	public final Wind wind = new Wind();
	public final Pressure pressure = new Pressure();
	/**
	 * GMT time of the observation, when the answer gives one.
	 */
	public Date updateTime;
	/**
	 * Set by the owner; null never expires.
	 */
	public Date expireTime;

	public boolean isExpired() {
		// Expired from the expiry time itself; a null expireTime never expires.
		return expireTime != null && !Clock.now().before(expireTime);
	}

	/**
	 * Reads the "weather" node of an answer, or the node itself when it has no "weather" child.
	 * A null node clears the weather.
	 */
	public void reflectJson(JSONObject json) {
		// Accepts a whole answer that has a "weather" child, as well as a bare weather node such
		// as a forecast interval's.
		JSONObject node = json == null ? null : json.optJSONObject("weather");
		if (node == null) node = json;
		// Every field is set even for a null node, so nothing carries over from the previous
		// answer.
		have = node != null;
		JSONObject skyNode = node == null ? null : node.optJSONObject("sky");
		sky.description.reflectJson(skyNode == null ? null : skyNode.optJSONObject("description"));
		sky.clouds.reflectJson(skyNode == null ? null : skyNode.optJSONObject("clouds"));
		JSONObject precipitation = skyNode == null ? null : skyNode.optJSONObject("precipitation");
		sky.precipitationMode = precipitation == null ? null : precipitation.optString("mode", null);
		sky.precipitationIntensity = precipitation == null ? null : precipitation.optString("intensity", null);
		temperature.reflectJson(node == null ? null : node.optJSONObject("temperature"));
		wind.reflectJson(node == null ? null : node.optJSONObject("wind"));
		pressure.reflectJson(node == null ? null : node.optJSONObject("pressure"));
		updateTime = node == null ? null : parseGmt(node.optString("updateTime", null));
	}

	public static Date parseGmt(String text) {
		if (text == null) return null;
		// A new format on each call because a SimpleDateFormat must not be shared between threads.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// 'Z' is matched as a literal, so the zone must be set to GMT explicitly or the device
		// zone would be used.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return f.parse(text);
		}
		catch (ParseException e) {
			// Unparseable text gives null, the same as a missing time.
			return null;
		}
	}

	public static String formatGmt(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}
}
