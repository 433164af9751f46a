/*
 * Checks how stored values are formatted in the selected system through the shared unit manager;
 * the flag appends the unit symbol.
 */
package rs.lib.units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitManagerTest {
	@Test
	public void valuesInCwfUnitsAreShownInTheSelectedSystem() {
		UnitManager manager = UnitManager.getInstance();
		manager.select("us");
		// 20 × 9 / 5 + 32 = 68.
		assertEquals("68°F", manager.formatValue("temperature", 20, true));
		assertEquals("22", manager.formatValue("wind_speed", 10, false));
		assertEquals("29.92 inHg", manager.formatValue("pressure", 1013.25f, true));
		manager.select("metric");
		assertEquals("-5°C", manager.formatValue("temperature", -5, true));
		// -40 reads the same on both scales.
		assertEquals(-40, UnitConverter.getInstance().convert("f", "c", -40), 0.001);
	}
}
