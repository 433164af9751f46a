package yo.lib.stage.sky.clouds;

import rs.lib.graphics.DisplayContainer;

/**
 * The cloud layers of the sky.
 */
public class CloudsBox extends DisplayContainer {
	public final CumulusClouds cumulusClouds = new CumulusClouds();

	public CloudsBox() {
		// Added at construction, and the field is final, so the layer is always this one instance.
		addChild(cumulusClouds);
	}
}
