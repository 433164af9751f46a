/*
 * Holds the look all widgets share plus a list of per-widget options, and maps them to and from a
 * JSON object. readJson keeps the current value of each shared field whose key is absent, except
 * colorStyle, and always replaces the options list; writeJson stores that list under "widget".
 * clone gives a copy with its own options list and its own option entries, so edits to the copy's
 * widget options leave the original's alone.
 */
package yo.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The widgets' settings as kept in the options file ("widgets" object): the look all widgets
 * share (theme, colours, transparency, corners, icon style, controls) and each widget's options.
 */
public class WidgetSettings implements Cloneable {
	public boolean showControls = true;
	/**
	 * 0 light, 1 dark, 2 custom.
	 */
	public int theme = 1;
	public int backgroundColor = 0xff02192e;
	public int textColor = 0xffffffff;
	public boolean roundedCorners = true;
	private float backgroundAlpha = 0.6f;
	/**
	 * Weather icon set: "shape", "color" or "colorBright"; null until chosen.
	 */
	private String colorStyle;
	private ArrayList<WidgetOptions> options = new ArrayList<>();

	public boolean hasColorStyle() {
		return colorStyle != null;
	}

	public String getColorStyle() {
		// Null reads as "shape", while hasColorStyle still reports that no style has been chosen.
		return colorStyle == null ? "shape" : colorStyle;
	}

	public void setColorStyle(String value) {
		colorStyle = value;
	}

	public float getBackgroundAlpha() {
		return backgroundAlpha;
	}

	public void setBackgroundAlpha(float value) {
		backgroundAlpha = value;
	}

	public ArrayList<WidgetOptions> getAllOptions() {
		// The held list itself, not a copy; changes made through it change these settings.
		return options;
	}

	public WidgetOptions getOptions(int widgetId) {
		for (WidgetOptions o : options) {
			if (o.widgetId == widgetId) return o;
		}
		return null;
	}

	/**
	 * Replaces the options of the same widget id, if any.
	 */
	public void addOptions(WidgetOptions value) {
		// Removing first keeps each widget id at most once in the list; the new options go at the
		// end.
		removeOptions(value.widgetId);
		options.add(value);
	}

	public void removeOptions(int widgetId) {
		WidgetOptions o = getOptions(widgetId);
		if (o != null) options.remove(o);
	}

	@Override
	public Object clone() {
		try {
			WidgetSettings copy = (WidgetSettings) super.clone();
			copy.options = new ArrayList<>();
			for (WidgetOptions o : options) {
				copy.options.add(o.copy());
			}
			return copy;
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public void readJson(JSONObject json) throws JSONException {
		showControls = json.optBoolean("showControls", showControls);
		theme = json.optInt("theme", theme);
		backgroundColor = json.optInt("backgroundColor", backgroundColor);
		textColor = json.optInt("textColor", textColor);
		roundedCorners = json.optBoolean("roundedCorners", roundedCorners);
		// The JSON double is narrowed to float here; writeJson widens it back to double.
		backgroundAlpha = (float) json.optDouble("backgroundAlpha", backgroundAlpha);
		// Unlike the fields above, a missing colorStyle resets it to null instead of keeping the
		// current value.
		colorStyle = json.optString("colorStyle", null);
		// Cleared before the array is checked, so a JSON object without a "widget" array leaves no
		// widget options at all.
		options.clear();
		JSONArray array = json.optJSONArray("widget");
		if (array == null) return;
		for (int i = 0; i < array.length(); i++) {
			options.add(WidgetOptions.fromJson(array.getJSONObject(i)));
		}
	}

	public void writeJson(JSONObject json) throws JSONException {
		json.put("showControls", showControls);
		json.put("theme", theme);
		json.put("backgroundColor", backgroundColor);
		json.put("textColor", textColor);
		json.put("roundedCorners", roundedCorners);
		json.put("backgroundAlpha", (double) backgroundAlpha);
		if (colorStyle != null) json.put("colorStyle", colorStyle);
		JSONArray array = new JSONArray();
		for (WidgetOptions o : options) {
			array.put(o.toJson());
		}
		json.put("widget", array);
	}
}
