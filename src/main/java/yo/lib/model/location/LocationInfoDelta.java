package yo.lib.model.location;

/**
 * What changed in a LocationInfo (or in the geo location info).
 */
public class LocationInfoDelta {
	/**
	 * Set when every part may have changed, e.g. after a new provider choice or a new geo
	 * location.
	 */
	public boolean all;
	/**
	 * New server info was loaded.
	 */
	public boolean server;
	public boolean landscape;
}
