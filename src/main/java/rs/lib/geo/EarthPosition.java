package rs.lib.geo;

/** A point on the Earth in degrees: latitude north positive, longitude east positive. */
public class EarthPosition {
	/**
	 * Stored as given, neither range-checked nor wrapped.
	 */
	private final double myLatitude;
	private final double myLongitude;

	public EarthPosition(double latitude, double longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}
}
