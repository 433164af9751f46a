package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import rs.lib.geo.EarthPosition;
import rs.lib.time.Clock;

/**
 * A location as the app keeps it: the server's info plus the user's choices for it (landscape,
 * weather providers, station). Stored as a location entry of the settings file:
 * {"landscape": ..., "currentProviderId": ..., "forecastProviderId": ..., "station": {"id": ...},
 * "server": {...}}. onChange carries a LocationInfoDelta.
 */
public class LocationInfo {
	public static class StationInfo {
		private final String myId;

		public StationInfo(String id) {
			myId = id;
		}

		public String getId() {
			return myId;
		}
	}

	public final EventDispatcher onChange = new EventDispatcher();

	private ServerLocationInfo myServerInfo;
	private String myLandscapeId;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;

	public LocationInfo(ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
	}

	/**
	 * False when the entry has no server node with an id.
	 */
	public boolean readJson(JSONObject json) {
		// Returns before touching any field.
		JSONObject serverNode = json.optJSONObject("server");
		if (serverNode == null) return false;
		ServerLocationInfo serverInfo = new ServerLocationInfo();
		if (!serverInfo.readJson(serverNode)) return false;
		// Assigned only after the server node reads, so a failed read leaves this info as it was.
		myServerInfo = serverInfo;
		// Absent keys read as null, meaning the defaults.
		myLandscapeId = json.optString("landscape", null);
		myCurrentProviderId = json.optString("currentProviderId", null);
		myForecastProviderId = json.optString("forecastProviderId", null);
		JSONObject station = json.optJSONObject("station");
		// A station node without an id still gives a StationInfo, with a null id.
		myStationInfo = station == null ? null : new StationInfo(station.optString("id", null));
		return true;
	}

	public void writeJson(JSONObject json) {
		try {
			// Putting a null value drops the key, so a null choice reads back as null.
			json.put("landscape", myLandscapeId);
			json.put("currentProviderId", myCurrentProviderId);
			json.put("forecastProviderId", myForecastProviderId);
			// No station key is written when none is chosen, so readJson gets null back.
			if (myStationInfo != null) json.put("station", new JSONObject().put("id", myStationInfo.getId()));
			JSONObject serverNode = new JSONObject();
			myServerInfo.writeJson(serverNode);
			json.put("server", serverNode);
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public String getId() {
		return myServerInfo == null ? null : myServerInfo.getId();
	}

	public String getName() {
		return myServerInfo == null ? null : myServerInfo.getName();
	}

	public boolean isComplete() {
		return myServerInfo != null && myServerInfo.isComplete();
	}

	public ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	/**
	 * New info from the server replaces the old one.
	 */
	public void setServerInfo(ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
		LocationInfoDelta delta = new LocationInfoDelta();
		delta.server = true;
		onChange.dispatch(new EventData("change", delta));
	}

	public EarthPosition getEarthPosition() {
		// Needs server info; coordinates the server did not give come out as NaN.
		return new EarthPosition(myServerInfo.getLatitude(), myServerInfo.getLongitude());
	}

	/**
	 * Hours east of GMT.
	 */
	public float getTimeZone() {
		return myServerInfo.getTimeZone();
	}

	/**
	 * The season today at the location.
	 */
	public String getSeasonId() {
		Date now = Clock.now();
		// Shifts now to the location's local time, so the season follows the location's date, not
		// the device's.
		Clock.toLocal(now, getTimeZone());
		// getMonth is 0-based, hence +1; e.g. 15 March gives month 3 and day 15.
		return myServerInfo.getSeasonId(now.getMonth() + 1, now.getDate());
	}

	public String getLandscapeId() {
		return myLandscapeId;
	}

	public void setLandscapeId(String landscapeId) {
		myLandscapeId = landscapeId;
		// Dispatches even when the id is unchanged.
		LocationInfoDelta delta = new LocationInfoDelta();
		delta.landscape = true;
		onChange.dispatch(new EventData("change", delta));
	}

	/**
	 * The provider the user chose for this location; null for the default.
	 */
	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	/**
	 * Null returns to the default; the location's weather follows the change.
	 */
	public void setCurrentProviderId(String providerId) {
		myCurrentProviderId = providerId;
		LocationInfoDelta delta = new LocationInfoDelta();
		// Flags all, not a single part, so listeners refresh everything, weather included.
		delta.all = true;
		onChange.dispatch(new EventData("change", delta));
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	/**
	 * The station the user chose; null for the server's.
	 */
	public StationInfo getStationInfo() {
		return myStationInfo;
	}
}
