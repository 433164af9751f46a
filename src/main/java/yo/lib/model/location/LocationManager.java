package yo.lib.model.location;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.AppHost;
import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ExceptionUtil;
import yo.host.model.options.WeatherPrefs;
import yo.lib.model.location.geo.GeoLocationInfo;

/**
 * The user's locations: the favourite ids, the home id, the selected id (Location.ID_HOME by
 * default) and whether home follows the device's geo location. Setters collect a
 * LocationManagerDelta; apply() dispatches onChange with it. Stored in the settings file as
 * {"location": [{"id": ...}], "homeId": ..., "selectedId": ..., "geoLocationEnabled": ...,
 * "geoLocation": {...}}.
 */
public class LocationManager {
	public final EventDispatcher onChange = new EventDispatcher();

	private final ArrayList<String> myIds = new ArrayList<>();
	private final GeoLocationInfo myGeoLocationInfo = new GeoLocationInfo();
	private String myHomeId;
	/**
	 * Home by default; what it stands for comes from resolveHomeId().
	 */
	private String mySelectedId = Location.ID_HOME;
	private boolean myIsGeoLocationEnabled;
	private Object myGeoLocationMonitor;
	private LocationManagerDelta myDelta;

	public void readJson(JSONObject json) {
		myIds.clear();
		JSONArray locations = json.optJSONArray("location");
		// A missing array leaves no favourites; ids that are equal after normalizing are kept
		// once, in first order.
		for (int i = 0; locations != null && i < locations.length(); i++) {
			String id = LocationUtil.normalizeId(locations.optJSONObject(i).optString("id", null));
			if (id != null && !myIds.contains(id)) myIds.add(id);
		}
		myHomeId = LocationUtil.normalizeId(json.optString("homeId", null));
		// Not normalized here, so Location.ID_HOME is read back unchanged.
		mySelectedId = json.optString("selectedId", Location.ID_HOME);
		myIsGeoLocationEnabled = json.optBoolean("geoLocationEnabled", false);
		JSONObject geo = json.optJSONObject("geoLocation");
		// Without a geoLocation node the geo info already held is kept.
		if (geo != null) myGeoLocationInfo.readJson(geo);
		// Marks everything changed; listeners hear of it only on apply().
		invalidate();
	}

	public void writeJson(JSONObject json) {
		try {
			JSONArray locations = new JSONArray();
			for (String id : myIds) locations.put(new JSONObject().put("id", id));
			json.put("location", locations);
			json.put("homeId", myHomeId);
			json.put("selectedId", mySelectedId);
			json.put("geoLocationEnabled", myIsGeoLocationEnabled);
			JSONObject geo = new JSONObject();
			myGeoLocationInfo.writeJson(geo);
			json.put("geoLocation", geo);
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void invalidate() {
		requestDelta().all = true;
	}

	public void apply() {
		// Nothing changed since the last apply(): no event.
		if (myDelta == null) return;
		EventData event = new EventData("change", myDelta);
		// Cleared before dispatching, so setters called by listeners start a fresh delta for the
		// next apply().
		myDelta = null;
		onChange.dispatch(event);
	}

	private LocationManagerDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationManagerDelta();
		return myDelta;
	}

	/**
	 * A copy of the favourite ids.
	 */
	public ArrayList<String> getIds() {
		return new ArrayList<>(myIds);
	}

	public boolean have(String id) {
		return myIds.contains(LocationUtil.normalizeId(id));
	}

	public void add(String id) {
		id = LocationUtil.normalizeId(id);
		// Adding a known id raises no flag.
		if (myIds.contains(id)) return;
		myIds.add(id);
		requestDelta().ids = true;
	}

	/**
	 * A removed selected location leaves home selected.
	 */
	public void remove(String id) {
		id = LocationUtil.normalizeId(id);
		if (!myIds.remove(id)) return;
		requestDelta().ids = true;
		// Compared after normalizing; setSelectedId adds the selected flag to the same delta.
		if (id.equals(mySelectedId)) setSelectedId(Location.ID_HOME);
	}

	public void clear() {
		if (myIds.isEmpty()) return;
		myIds.clear();
		requestDelta().ids = true;
	}

	public String getHomeId() {
		return myHomeId;
	}

	public void setHomeId(String id) {
		id = LocationUtil.normalizeId(id);
		// An unchanged id raises no flag; the other setters do the same.
		if (ExceptionUtil.equal(myHomeId, id)) return;
		myHomeId = id;
		requestDelta().home = true;
	}

	public String getSelectedId() {
		return mySelectedId;
	}

	public void setSelectedId(String id) {
		// Location.ID_HOME stays as it is; a bare number gets the "gn:" prefix.
		if (!Location.ID_HOME.equals(id)) id = LocationUtil.normalizeId(id);
		if (ExceptionUtil.equal(mySelectedId, id)) return;
		mySelectedId = id;
		requestDelta().selected = true;
	}

	public boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}

	public void setGeoLocationEnabled(boolean value) {
		if (myIsGeoLocationEnabled == value) return;
		myIsGeoLocationEnabled = value;
		// The switch changes what home resolves to, so it raises the home flag.
		requestDelta().home = true;
	}

	/**
	 * Whether the device's location service (network or GPS) is on.
	 */
	public boolean isAndroidGeoLocationEnabled() {
		Context context = AppHost.getInstance().getContext();
		android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// No service counts as off; either provider being on is enough.
		return lm != null && (lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
	}

	public GeoLocationInfo getGeoLocationInfo() {
		return myGeoLocationInfo;
	}

	/**
	 * The location id the server last found for the device's position.
	 */
	public String getLastGeoLocationId() {
		return myGeoLocationInfo.getLocationId();
	}

	/**
	 * The host's geo location monitor, which feeds getGeoLocationInfo().
	 */
	public Object getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}

	public void setGeoLocationMonitor(Object monitor) {
		myGeoLocationMonitor = monitor;
	}

	/**
	 * The geo location's id while geo location is on and one was found, else the home id.
	 */
	public String resolveHomeId() {
		// The geo id is used only while the switch is on and the server found one; otherwise the
		// stored home id, which may be null.
		if (myIsGeoLocationEnabled && myGeoLocationInfo.getLocationId() != null) return LocationUtil.normalizeId(myGeoLocationInfo.getLocationId());
		return myHomeId;
	}

	/**
	 * Location.ID_HOME and Location.ID_GEO_LOCATION to the ids they stand for now.
	 */
	public String resolveId(String id) {
		if (Location.ID_HOME.equals(id)) return resolveHomeId();
		// Null while no geo location id is known.
		if (Location.ID_GEO_LOCATION.equals(id)) return LocationUtil.normalizeId(myGeoLocationInfo.getLocationId());
		return LocationUtil.normalizeId(id);
	}

	/**
	 * The current weather provider the user chose for the location, else the one chosen in the
	 * weather settings; null for the server's default.
	 */
	public String getCurrentProviderId(String id) {
		LocationInfo info = LocationInfoCollection.geti().get(resolveId(id));
		// The location's own choice first, then the weather settings; null when neither is set.
		return info == null || info.getCurrentProviderId() == null ? WeatherPrefs.getCurrentProviderId() : info.getCurrentProviderId();
	}

	public String getForecastProviderId(String id) {
		LocationInfo info = LocationInfoCollection.geti().get(resolveId(id));
		return info == null || info.getForecastProviderId() == null ? WeatherPrefs.getForecastProviderId() : info.getForecastProviderId();
	}

	/**
	 * The default current weather provider for the location: the one chosen in the weather
	 * settings, else the server's.
	 */
	public String resolveCurrentProviderId(String id) {
		// Settings win over the server's default; the location's own choice is not looked at here.
		if (WeatherPrefs.getCurrentProviderId() != null) return WeatherPrefs.getCurrentProviderId();
		LocationInfo info = LocationInfoCollection.geti().get(resolveId(id));
		return info == null || info.getServerInfo() == null ? null : info.getServerInfo().getCurrentProviderId();
	}

	public String resolveForecastProviderId(String id) {
		if (WeatherPrefs.getForecastProviderId() != null) return WeatherPrefs.getForecastProviderId();
		LocationInfo info = LocationInfoCollection.geti().get(resolveId(id));
		return info == null || info.getServerInfo() == null ? null : info.getServerInfo().getForecastProviderId();
	}
}
