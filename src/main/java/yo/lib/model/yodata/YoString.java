package yo.lib.model.yodata;

import org.json.JSONObject;

/**
 * A text from a weather answer, e.g. {"value": "Overcast"}; null when the answer leaves it out.
 */
public class YoString {
	private String myValue;

	public String getValue() {
		return myValue;
	}

	public boolean isProvided() {
		return myValue != null;
	}

	/**
	 * A null node or a missing "value" clears any text from an earlier answer.
	 */
	public void reflectJson(JSONObject node) {
		myValue = node == null ? null : node.optString("value", null);
	}
}
