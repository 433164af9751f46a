package yo.app.model;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

/**
 * The location the app shows and its moment (the time the scene and the HUD show, with the
 * weather at that time). Lives on the GL thread.
 */
public class LocationContext {
	protected final Location myLocation;
	protected final MomentModel myMomentModel;

	public LocationContext(LocationManager manager) {
		myLocation = new Location(manager, "app");
		myMomentModel = new MomentModel(myLocation, "app");
	}

	public Location getLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	/**
	 * The moment model is disposed before the location it was built on.
	 */
	public void dispose() {
		myMomentModel.dispose();
		myLocation.dispose();
	}
}
