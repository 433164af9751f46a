package rs.lib.time;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ExceptionUtil;

/**
 * The time the app shows for a place: live (now, moving on) or fixed at a chosen time, or at a
 * chosen day ("day" part). The time zone is in hours east of GMT. Setters record a change;
 * apply() dispatches onChange once for the changes made since the last apply().
 */
public class Moment {
	public final EventDispatcher onChange = new EventDispatcher();

	private float myTimeZone;
	private boolean myIsLive = true;
	/**
	 * Used only while the moment is not live.
	 */
	private long myGmtMs;
	private String myDayPart;
	private boolean myIsChanged;

	public boolean isLive() {
		return myIsLive;
	}

	public void setLive() {
		if (myIsLive) return;
		myIsLive = true;
		// Going live drops the day part.
		myDayPart = null;
		myIsChanged = true;
	}

	public float getTimeZone() {
		return myTimeZone;
	}

	/** A fixed moment keeps its local time (and day), so its GMT time moves with the zone. */
	public void setTimeZone(float timeZone) {
		if (myTimeZone == timeZone) return;
		// Read before the zone changes, so it is the local time under the old zone.
		Date local = getLocalTime();
		myTimeZone = timeZone;
		if (!myIsLive) myGmtMs = Clock.toGmtMs(local, timeZone);
		myIsChanged = true;
	}

	public Date getGmtDate() {
		// A new Date on every call, so callers may change it; getLocalTime does.
		return new Date(myIsLive ? Clock.now().getTime() : myGmtMs);
	}

	/** The local date (see Clock) of the moment. */
	public Date getLocalTime() {
		Date date = getGmtDate();
		Clock.toLocal(date, myTimeZone);
		return date;
	}

	public long getLocalTimeMs() {
		return getLocalTime().getTime();
	}

	/** Fixes the moment at a local time. */
	public void setLocalTime(Date localTime) {
		fix(Clock.toGmtMs(localTime, myTimeZone), null);
	}

	/** Fixes the moment at the middle (12:00) of a local day, with day part "day". */
	public void setLocalDay(Date localDay) {
		// A copy, so the caller's date is left unchanged.
		Date noon = Clock.copy(localDay);
		noon.setHours(12);
		noon.setMinutes(0);
		noon.setSeconds(0);
		fix(Clock.toGmtMs(noon, myTimeZone), "day");
	}

	private void fix(long gmtMs, String dayPart) {
		// A fix to the same time and day part records no change.
		if (!myIsLive && myGmtMs == gmtMs && ExceptionUtil.equal(myDayPart, dayPart)) return;
		myIsLive = false;
		myGmtMs = gmtMs;
		myDayPart = dayPart;
		myIsChanged = true;
	}

	/** "day" when a whole day is chosen, else null. */
	public String getDayPart() {
		return myDayPart;
	}

	public boolean isToday() {
		return dayDeltaFromToday() == 0;
	}

	public boolean isTomorrow() {
		return dayDeltaFromToday() == 1;
	}

	private int dayDeltaFromToday() {
		// Today in the place's zone, compared with the moment by calendar day.
		Date today = Clock.now();
		Clock.toLocal(today, myTimeZone);
		return Clock.getDayDelta(today, getLocalTime());
	}

	public void copyFrom(Moment m) {
		// No change is recorded for an equal moment, so the next apply() dispatches nothing for
		// it.
		if (equals(m)) return;
		myTimeZone = m.myTimeZone;
		myIsLive = m.myIsLive;
		myGmtMs = m.myGmtMs;
		myDayPart = m.myDayPart;
		myIsChanged = true;
	}

	public void apply() {
		if (!myIsChanged) return;
		// Cleared before dispatch, so a listener that changes the moment and calls apply() gets
		// its own dispatch.
		myIsChanged = false;
		onChange.dispatch(new Event("change"));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Moment)) return false;
		Moment m = (Moment) o;
		if (myTimeZone != m.myTimeZone || myIsLive != m.myIsLive) return false;
		// Two live moments in the same zone are equal whatever GMT time and day part they hold.
		return myIsLive || myGmtMs == m.myGmtMs && ExceptionUtil.equal(myDayPart, m.myDayPart);
	}

	@Override
	public int hashCode() {
		// Matches equals: a live moment hashes only by zone, a fixed one by its GMT time.
		return myIsLive ? Float.floatToIntBits(myTimeZone) : (int) (myGmtMs ^ myGmtMs >>> 32);
	}
}
