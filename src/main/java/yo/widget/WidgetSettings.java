package yo.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import yo.host.model.options.Options;

/**
 * The widgets' settings as kept in the options file ("widgets" object). Written with the host,
 * which only reads and writes the object; the widget issue gives it its fields. The settings
 * screen reads and writes the icon style and background transparency of all widgets.
 */
public class WidgetSettings {
    private JSONObject myJson = new JSONObject();

    public void readJson(JSONObject json) throws JSONException {
        myJson = new JSONObject(json.toString());
    }

    public void writeJson(JSONObject json) throws JSONException {
        JSONObject copy = new JSONObject(myJson.toString());
        for (java.util.Iterator<String> it = copy.keys(); it.hasNext(); ) {
            String key = it.next();
            json.put(key, copy.get(key));
        }
    }

    /**
     * The widgets on the home screen, one object each ("widget" array).
     */
    public List<JSONObject> getWidgets() {
        List<JSONObject> widgets = new ArrayList<>();
        JSONArray array = myJson.optJSONArray("widget");
        for (int i = 0; array != null && i < array.length(); i++) {
            widgets.add(array.optJSONObject(i));
        }
        return widgets;
    }

    public boolean hasStyle() {
        return myJson.has("style");
    }

    /**
     * The weather icon style: "shape", "color" or "colorBright".
     */
    public String getStyle() {
        return myJson.optString("style", null);
    }

    public void setStyle(String style) {
        put("style", style);
    }

    /**
     * 0 (clear) to 1 (opaque).
     */
    public float getBackgroundAlpha() {
        return (float) myJson.optDouble("backgroundAlpha", 0.5);
    }

    public void setBackgroundAlpha(float alpha) {
        put("backgroundAlpha", alpha);
    }

    private void put(String key, Object value) {
        try {
            myJson.put(key, value);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Options.getMainInstance().invalidate();
    }
}
