package yo.lib.stage.sky;

import rs.lib.graphics.DisplayContainer;

import yo.lib.stage.sky.clouds.CloudsBox;

/**
 * The stage's sky display, shared by the landscapes: the SkyPart of the landscape on stage shows
 * it.
 */
public class ClassicSky extends DisplayContainer {
	/**
	 * Added in the constructor, so the sky always has this clouds box.
	 */
	public final CloudsBox cloudsBox = new CloudsBox();

	public ClassicSky() {
		addChild(cloudsBox);
	}
}
