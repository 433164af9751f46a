package rs.lib.time;

import java.util.Date;

/** A span of time, both ends included. */
public class TimeRange {
	private final Date myStart;
	private final Date myEnd;

	public TimeRange(Date start, Date end) {
		myStart = start;
		myEnd = end;
	}

	public boolean contains(Date date) {
		// A date equal to either end counts as inside.
		return !date.before(myStart) && !date.after(myEnd);
	}
}
