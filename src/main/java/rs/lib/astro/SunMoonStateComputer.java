package rs.lib.astro;

import java.util.Date;

import rs.lib.geo.EarthPosition;

/**
 * Sun position in the sky for a GMT time and a place, from the low precision solar coordinates of
 * the Astronomical Almanac (good to about 0.01 degree).
 */
public class SunMoonStateComputer {

	public static class State {
		/** Degrees above the horizon; negative below it. */
		public float sunElevation;
	}

	/**
	 * Zero until setDate, which means 1970-01-01 00:00 GMT.
	 */
	private long myGmtMs;

	public void setDate(Date gmtDate) {
		myGmtMs = gmtDate.getTime();
	}

	public State getState(EarthPosition position) {
		// days since J2000.0 (2000-01-01 12:00 GMT)
		double d = myGmtMs / 86400000.0 - 10957.5;
		// g (mean anomaly) and q (mean longitude) are in degrees and not reduced to 0..360, which
		// sin and cos do not need.
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double q = 280.459 + 0.98564736 * d;
		double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double e = Math.toRadians(23.439 - 0.00000036 * d);
		double ra = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l));
		double dec = Math.asin(Math.sin(e) * Math.sin(l));
		// GMST in degrees; adding east longitude gives the local sidereal angle, and subtracting
		// right ascension gives the hour angle.
		double gmstDeg = 280.46061837 + 360.98564736629 * d;
		double hourAngle = Math.toRadians(gmstDeg + position.getLongitude()) - ra;
		double lat = Math.toRadians(position.getLatitude());
		double sinElevation = Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(hourAngle);
		State state = new State();
		state.sunElevation = (float) Math.toDegrees(Math.asin(sinElevation));
		return state;
	}
}
