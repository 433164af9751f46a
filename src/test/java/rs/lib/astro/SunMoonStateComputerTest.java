package rs.lib.astro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

import rs.lib.geo.EarthPosition;

public class SunMoonStateComputerTest {
	@Test
	public void sunElevationAtTheJuneSolstice() {
		SunMoonStateComputer c = new SunMoonStateComputer();
		// Longitude 0 puts solar noon near 12:00 GMT and solar midnight near 00:00 GMT, which both
		// expected values assume.
		EarthPosition london = new EarthPosition(51.5, 0);
		// 2017-06-21 12:00 GMT: the sun is due south, 90 - 51.5 + 23.44 degrees up
		c.setDate(new Date(1498046400000L));
		assertEquals(61.9, c.getState(london).sunElevation, 0.3);
		// midnight: below the horizon by 90 - 51.5 - 23.44 degrees
		c.setDate(new Date(1498003200000L));
		assertEquals(-15.1, c.getState(london).sunElevation, 0.3);
	}
}
