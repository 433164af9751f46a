package yo.lib.model.location.geo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import yo.lib.model.location.LocationInfoDelta;

/**
 * Where the device is: its position and the location id the server found for it (stamped with
 * the time it was found). Sent between screens as an intent extra; onChange carries a
 * LocationInfoDelta.
 */
public class GeoLocationInfo implements Serializable {
	/**
	 * Listeners are not serialized, and after deserialization this field is null.
	 */
	public transient EventDispatcher onChange = new EventDispatcher();

	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLocationId;
	private Date myLocationIdTimestamp;
	private String mySeasonId;

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public Date getLocationIdTimestamp() {
		return myLocationIdTimestamp;
	}

	/**
	 * The season at the device, when known; null otherwise.
	 */
	public String getSeasonId() {
		return mySeasonId;
	}

	/**
	 * Takes the values of another info (e.g. one an activity sent back) and announces the change.
	 */
	public void read(GeoLocationInfo info) {
		// Null keeps the current values and sends no event.
		if (info == null) return;
		myLatitude = info.myLatitude;
		myLongitude = info.myLongitude;
		myLocationId = info.myLocationId;
		myLocationIdTimestamp = info.myLocationIdTimestamp;
		mySeasonId = info.mySeasonId;
		LocationInfoDelta delta = new LocationInfoDelta();
		delta.all = true;
		onChange.dispatch(new EventData("change", delta));
	}

	/**
	 * Unlike read(), this sends no change event.
	 */
	public void readJson(JSONObject json) {
		myLatitude = json.optDouble("latitude", Double.NaN);
		myLongitude = json.optDouble("longitude", Double.NaN);
		myLocationId = json.optString("locationId", null);
		long timestamp = json.optLong("locationIdTimestamp", 0);
		// A missing or zero timestamp means none.
		myLocationIdTimestamp = timestamp == 0 ? null : new Date(timestamp);
		mySeasonId = json.optString("seasonId", null);
	}

	public void writeJson(JSONObject json) throws JSONException {
		// NaN is skipped, as JSONObject refuses it; the reader's NaN default restores it.
		if (!Double.isNaN(myLatitude)) json.put("latitude", myLatitude);
		if (!Double.isNaN(myLongitude)) json.put("longitude", myLongitude);
		json.put("locationId", myLocationId);
		// Stored as milliseconds since the epoch, as readJson expects.
		if (myLocationIdTimestamp != null) json.put("locationIdTimestamp", myLocationIdTimestamp.getTime());
		json.put("seasonId", mySeasonId);
	}
}
