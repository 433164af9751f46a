package yo.lib.model.location;

/**
 * What changed in the LocationManager since its last change event.
 */
public class LocationManagerDelta {
	/**
	 * Set by invalidate(), e.g. after readJson; any part may have changed.
	 */
	public boolean all;
	/**
	 * The home id or the geo location switch, so what "#home" resolves to.
	 */
	public boolean home;
	public boolean selected;
	public boolean ids;
}
