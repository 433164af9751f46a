package yo.lib.stage.landscape.parts.balloon;

import rs.lib.Range;

import yo.lib.stage.landscape.LandscapePart;

/**
 * Air balloons passing over the landscape, at a distance within zRange (meters).
 */
public class BalloonsPart extends LandscapePart {
	/**
	 * Default distance from 300 to 800 meters.
	 */
	public Range zRange = new Range(300, 800);

	public BalloonsPart(String name) {
		super(name);
	}
}
