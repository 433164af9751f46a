/*
 * One widget's options, as kept in the WidgetSettings list. fromJson and toJson map them to the
 * keys "id", "type", "locationId", "showControls" and "landscapeId", and copy gives a separate
 * instance with the same values for WidgetSettings.clone.
 */
package yo.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One home-screen widget's own settings: its kind, location, controls and landscape.
 */
public class WidgetOptions {
	public int widgetId;
	public int type;
	public String locationId;
	public String landscapeId;
	private boolean showControls = true;

	public WidgetOptions(int widgetId, int type, String locationId) {
		this.widgetId = widgetId;
		this.type = type;
		this.locationId = locationId;
	}

	public boolean isShowControls() {
		return showControls;
	}

	public void setShowControls(boolean value) {
		showControls = value;
	}

	static WidgetOptions fromJson(JSONObject json) throws JSONException {
		// getInt and getString throw JSONException when id, type or locationId is missing, so one
		// such entry fails the whole settings read; showControls defaults to true and landscapeId
		// to null.
		WidgetOptions options = new WidgetOptions(json.getInt("id"), json.getInt("type"), json.getString("locationId"));
		options.showControls = json.optBoolean("showControls", true);
		options.landscapeId = json.optString("landscapeId", null);
		return options;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", widgetId);
		json.put("type", type);
		json.put("locationId", locationId);
		json.put("showControls", showControls);
		// A null landscapeId is left out, and fromJson's optString reads the absent key back as
		// null.
		if (landscapeId != null) json.put("landscapeId", landscapeId);
		return json;
	}

	WidgetOptions copy() {
		WidgetOptions options = new WidgetOptions(widgetId, type, locationId);
		options.showControls = showControls;
		options.landscapeId = landscapeId;
		return options;
	}
}
