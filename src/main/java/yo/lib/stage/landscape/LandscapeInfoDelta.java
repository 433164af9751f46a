package yo.lib.stage.landscape;

/**
 * What changed in a LandscapeInfo since the last apply().
 */
public class LandscapeInfoDelta {
	/**
	 * True when the horizon level changed.
	 */
	public boolean horizonLevel = false;
}
