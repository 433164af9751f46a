package yo.lib.model.weather.model;

import org.json.JSONObject;

import yo.lib.model.yodata.YoNumber;

/**
 * Speed and gusts in m/s; direction in degrees the wind comes from, or variable.
 */
public class Wind {
	public final YoNumber speed = new YoNumber();
	public final YoNumber gustsSpeed = new YoNumber();
	public final YoNumber direction = new YoNumber();

	/**
	 * A null node or a missing member resets that part to not provided, so nothing from an earlier
	 * answer survives.
	 */
	public void reflectJson(JSONObject node) {
		speed.reflectJson(node == null ? null : node.optJSONObject("speed"));
		gustsSpeed.reflectJson(node == null ? null : node.optJSONObject("gusts"));
		direction.reflectJson(node == null ? null : node.optJSONObject("direction"));
	}
}
