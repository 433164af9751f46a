package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel: the moment, its local day, the weather shown, or the location
 * (its delta).
 */
public class MomentModelDelta {
	/**
	 * Treat everything as changed. It is set by invalidateAll.
	 */
	public boolean all;
	public boolean moment;
	public boolean day;
	public boolean weather;
	public LocationDelta location;
}
