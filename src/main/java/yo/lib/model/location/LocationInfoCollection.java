package yo.lib.model.location;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The LocationInfo of every location the app knows, by normalized id.
 */
public class LocationInfoCollection {
	private static LocationInfoCollection ourInstance;

	public static synchronized LocationInfoCollection geti() {
		if (ourInstance == null) ourInstance = new LocationInfoCollection();
		return ourInstance;
	}

	private final HashMap<String, LocationInfo> myMap = new HashMap<>();

	/**
	 * Normalized, so "5128581" finds the info stored under "gn:5128581".
	 */
	public synchronized LocationInfo get(String id) {
		if (id == null) return null;
		return myMap.get(LocationUtil.normalizeId(id));
	}

	public synchronized void put(LocationInfo info) {
		// Keyed by the server info's id, which readJson normalized; an info with the same id
		// replaces the old one.
		myMap.put(info.getId(), info);
	}

	/**
	 * A copy, so it may be walked while infos are added.
	 */
	public synchronized HashMap<String, LocationInfo> getMap() {
		return new HashMap<>(myMap);
	}

	public synchronized HashSet<String> cloneCollectedIds() {
		return new HashSet<>(myMap.keySet());
	}
}
