/*
 * Holds one location's server data and maps it to and from JSON. readJson fills the fields from a
 * node and writeJson writes them back under the same keys. The time zone is kept both as text and
 * as hours parsed from it. The season map turns a local month and day into a season id. isComplete
 * tells whether name, coordinates and time zone are all known, and ServerLocationInfoLoadTask uses
 * it to decide whether to skip the server.
 */
package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the server knows about a location (the "server" node of a location entry): name,
 * coordinates, time zone, seasons, weather station, default providers, photo landscapes and the
 * digest that changes whenever any of it does.
 */
public class ServerLocationInfo {
	public static class LandscapeItem {
		public String id;
		public String name;
	}

	private String myId;
	private String myName;
	private String myPath;
	/**
	 * NaN marks an unknown coordinate, and isComplete and writeJson both check for it.
	 */
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myTimeZoneText;
	/**
	 * The hours are derived from myTimeZoneText at read time and are 0 when the text is missing.
	 */
	private float myTimeZone;
	private String mySeasonMap;
	private String myStationId;
	private String myDigest;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private LandscapeItem[] myLandscapes;

	/**
	 * False when the node has no id.
	 */
	public boolean readJson(JSONObject json) {
		myId = LocationUtil.normalizeId(json.optString("id", null));
		// A node without an id stops here, which leaves myId null while the other fields keep
		// their earlier values.
		if (myId == null) return false;
		myName = json.optString("name", null);
		myPath = json.optString("path", null);
		myLatitude = json.optDouble("latitude", Double.NaN);
		myLongitude = json.optDouble("longitude", Double.NaN);
		myTimeZoneText = json.optString("e_time_zone", null);
		myTimeZone = parseTimeZone(myTimeZoneText);
		mySeasonMap = json.optString("season_map", null);
		myStationId = json.optString("icao", null);
		myDigest = json.optString("e_digest", null);
		myCurrentProviderId = json.optString("currentProviderId", null);
		myForecastProviderId = json.optString("forecastProviderId", null);
		// The list is reset first, so that reading a node without landscapes doesn't keep a list
		// from an earlier read.
		myLandscapes = null;
		JSONArray landscapes = json.optJSONArray("landscapes");
		if (landscapes != null) {
			myLandscapes = new LandscapeItem[landscapes.length()];
			for (int i = 0; i < landscapes.length(); i++) {
				JSONObject node = landscapes.optJSONObject(i);
				LandscapeItem item = new LandscapeItem();
				item.id = node.optString("id", null);
				item.name = node.optString("name", null);
				myLandscapes[i] = item;
			}
		}
		return true;
	}

	public void writeJson(JSONObject json) throws JSONException {
		json.put("id", myId);
		json.put("name", myName);
		json.put("path", myPath);
		// An unknown coordinate is left out and reads back as NaN. A known one is written as text,
		// which optDouble parses back into a number.
		if (!Double.isNaN(myLatitude)) json.put("latitude", String.valueOf(myLatitude));
		if (!Double.isNaN(myLongitude)) json.put("longitude", String.valueOf(myLongitude));
		json.put("e_time_zone", myTimeZoneText);
		json.put("season_map", mySeasonMap);
		json.put("icao", myStationId);
		json.put("e_digest", myDigest);
		json.put("currentProviderId", myCurrentProviderId);
		json.put("forecastProviderId", myForecastProviderId);
		if (myLandscapes != null) {
			JSONArray landscapes = new JSONArray();
			for (LandscapeItem item : myLandscapes) {
				JSONObject node = new JSONObject();
				node.put("id", item.id);
				node.put("name", item.name);
				landscapes.put(node);
			}
			json.put("landscapes", landscapes);
		}
	}

	/**
	 * "2:00" gives 2, "-5:30" gives -5.5; null gives 0.
	 */
	private static float parseTimeZone(String text) {
		if (text == null) return 0;
		boolean negative = text.startsWith("-");
		String[] parts = text.replace("-", "").replace("+", "").split(":");
		// A part without minutes, as in "+3", gives 3 because only the hours are parsed.
		float hours = Integer.parseInt(parts[0]) + (parts.length > 1 ? Integer.parseInt(parts[1]) / 60f : 0);
		return negative ? -hours : hours;
	}

	/**
	 * The season of the map ("02.15:naked/03.15:spring/...") on a local date: the last entry that
	 * began on or before the date, or the year's last entry before the first one begins.
	 */
	public String getSeasonId(int month, int day) {
		if (mySeasonMap == null) return null;
		String[] entries = mySeasonMap.split("/");
		// The start value is the year's last season, which still holds before the first entry's
		// date.
		String season = entries[entries.length - 1].split(":")[1];
		// A month and day are packed as month*100+day, so 20 March becomes 320 and sorts by
		// calendar order.
		int date = month * 100 + day;
		for (String entry : entries) {
			String[] parts = entry.split(":");
			String[] md = parts[0].split("\\.");
			// The last entry in the string that qualifies wins, so entries must be in calendar
			// order. With "02.15:naked/03.15:spring/06.01:summer", 320 gives spring and 110 gives
			// summer.
			if (Integer.parseInt(md[0]) * 100 + Integer.parseInt(md[1]) <= date) season = parts[1];
		}
		return season;
	}

	public boolean isComplete() {
		return myName != null && !Double.isNaN(myLatitude) && !Double.isNaN(myLongitude) && myTimeZoneText != null;
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}

	/**
	 * Hours east of GMT.
	 */
	public float getTimeZone() {
		return myTimeZone;
	}

	public String getDigest() {
		return myDigest;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public LandscapeItem[] getLandscapes() {
		return myLandscapes;
	}
}
