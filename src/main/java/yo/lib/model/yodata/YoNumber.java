package yo.lib.model.yodata;

import org.json.JSONObject;

/**
 * A number from a weather answer, e.g. {"value": 12.5}. NaN when the answer leaves it out; a node
 * may carry an "error" instead of a value, and wind direction may be "variable".
 */
public class YoNumber {
	public String error;
	public boolean variable;
	private float myValue = Float.NaN;

	public float getValue() {
		return myValue;
	}

	public boolean isProvided() {
		// An error makes the number not provided even when a value came with it.
		return error == null && !Float.isNaN(myValue);
	}

	/**
	 * All three fields are reset first, so a null node or a missing member gives NaN, null and
	 * false instead of the previous answer's values.
	 */
	public void reflectJson(JSONObject node) {
		myValue = Float.NaN;
		error = null;
		variable = false;
		if (node == null) return;
		myValue = (float) node.optDouble("value", Double.NaN);
		error = node.optString("error", null);
		variable = node.optBoolean("variable", false);
	}
}
