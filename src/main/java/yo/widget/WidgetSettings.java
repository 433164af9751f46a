package yo.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widgets' settings as kept in the options file ("widgets" object). Written with the host,
 * which only reads and writes the object; the widget issue gives it its fields.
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
}
