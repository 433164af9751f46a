package rs.lib.units;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.event.Event;

/** A unit for each aspect ("temperature", "wind_speed", "pressure"). */
public class UnitSystem {
	private final String myId;
	/**
	 * Keeps writeJson in the order temperature, wind_speed, pressure.
	 */
	private final Map<String, String> myUnits = new LinkedHashMap<>();

	public UnitSystem(String id, String temperature, String windSpeed, String pressure) {
		myId = id;
		myUnits.put("temperature", temperature);
		myUnits.put("wind_speed", windSpeed);
		myUnits.put("pressure", pressure);
	}

	public String getId() {
		return myId;
	}

	public String getUnit(String aspect) {
		return myUnits.get(aspect);
	}

	/** Takes the units of the aspects the json names, e.g. {"temperature": "f"}. */
	public void readJson(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String aspect = keys.next();
			// Only the three aspects from the constructor are taken. An unknown unit id fails only
			// when a value is converted.
			if (myUnits.containsKey(aspect)) myUnits.put(aspect, json.getString(aspect));
		}
	}

	public void writeJson(JSONObject json) throws JSONException {
		for (Map.Entry<String, String> entry : myUnits.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}
	}

	/** Announces a change of this system's units. */
	public void apply() {
		// Changes from readJson are announced only here, whether or not this system is selected.
		UnitManager.getInstance().onChange.dispatch(new Event("change"));
	}
}
