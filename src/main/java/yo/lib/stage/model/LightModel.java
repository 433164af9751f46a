package yo.lib.stage.model;

/**
 * Light that falls on the scene; the landscape tints its content with the ambient colour.
 */
public class LightModel {
	/**
	 * RGB without alpha; the white default leaves tinted content in its own colours.
	 */
	private int myAmbientLightColor = 0xffffff;

	public int getAmbientLightColor() {
		return myAmbientLightColor;
	}
}
