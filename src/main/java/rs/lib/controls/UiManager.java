package rs.lib.controls;

import java.util.HashMap;

import rs.lib.event.EventDispatcher;

/**
 * The stage's UI settings: the dpi scale and named skin values (such as "color" and "alpha");
 * onChange fires when a value is set.
 */
public class UiManager {
	public float dpiScale = 1;
	public EventDispatcher onChange = new EventDispatcher();
	private final HashMap<String, Object> myValues = new HashMap<String, Object>();

	public UiManager() {
		myValues.put("color", 0xffffff);
		myValues.put("alpha", 1f);
	}

	public void set(String key, Object value) {
		myValues.put(key, value);
		// Fires on every set, even when the value is unchanged.
		onChange.dispatch(null);
	}

	public int getInt(String key) {
		// Throws for a missing key or a non-number value; "color" and "alpha" exist from
		// construction.
		return ((Number) myValues.get(key)).intValue();
	}

	public float getFloat(String key) {
		return ((Number) myValues.get(key)).floatValue();
	}
}
