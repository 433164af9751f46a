package yo.lib.stage.landscape;

import rs.lib.graphics.Stub;

/**
 * A plain sky-coloured area that stands for the land while the land's photo fades in.
 */
public class LandscapeStubOfSky extends Stub {
	/**
	 * Written as RGB with no alpha byte.
	 */
	private static final int SKY_COLOR = 0x8cb4dc;

	public LandscapeStubOfSky(Landscape landscape) {
		name = "stubOfSky, " + landscape;
		setColor(SKY_COLOR);
	}
}
