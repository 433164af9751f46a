/*
 * Checks a moment's local time against a fixed time zone, along with its change events, live mode,
 * and today and tomorrow tests. The device zone is switched to America/New_York before each test
 * and restored afterwards, so the checks run under a zone other than the place's.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class MomentTest {
	private TimeZone myDeviceZone;

	@Before
	public void setUp() {
		myDeviceZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(myDeviceZone);
	}

	@Test
	public void fixedLocalTimeIsTheTimeOfThePlaceAndApplyAnnouncesEachChangeOnce() {
		Moment moment = new Moment();
		final int[] changes = {0};
		moment.onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				changes[0]++;
			}
		});
		moment.setTimeZone(5.5f);
		moment.setLocalTime(Clock.parseLocalTime("2017-06-05T14:30:00"));
		moment.apply();
		moment.apply();
		// Two applies after the changes announce them only once.
		assertEquals(1, changes[0]);
		assertFalse(moment.isLive());
		// 14:30 at GMT+5:30 is 09:00 GMT, whatever the device zone
		assertEquals(1496653200000L, moment.getGmtDate().getTime());
		assertEquals("2017-06-05T14:30:00", Clock.formatLocalTime(moment.getLocalTime()));

		// the same local time in GMT-3
		moment.setTimeZone(-3);
		// Changing the zone keeps the local clock reading.
		assertEquals("2017-06-05T14:30:00", Clock.formatLocalTime(moment.getLocalTime()));

		moment.setLocalDay(Clock.parseDate("2017-06-07"));
		// A day set on its own lands at noon, and its day part is "day".
		assertEquals("day", moment.getDayPart());
		assertEquals("2017-06-07T12:00:00", Clock.formatLocalTime(moment.getLocalTime()));

		moment.setLive();
		moment.apply();
		assertEquals(2, changes[0]);
		assertTrue(moment.isLive());
		// Live mode has no day part and follows the current time.
		assertEquals(null, moment.getDayPart());
		assertTrue(Math.abs(moment.getGmtDate().getTime() - new Date().getTime()) < 1000);
	}

	@Test
	public void todayAndTomorrowAreCountedInThePlacesCalendar() {
		Moment moment = new Moment();
		// GMT+14 is the earliest zone, so its calendar date can differ from the device's.
		moment.setTimeZone(14);
		Date local = Clock.now();
		Clock.toLocal(local, 14);
		moment.setLocalTime(local);
		assertTrue(moment.isToday());
		local.setTime(local.getTime() + 24 * 3600000L);
		moment.setLocalTime(local);
		assertTrue(moment.isTomorrow());
	}
}
