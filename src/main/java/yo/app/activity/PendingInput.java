package yo.app.activity;

import android.content.Intent;

import java.util.Date;

import rs.lib.time.Clock;

/**
 * What an "open" intent asks to show (widgets, the notification): a location, a local day
 * ("date") or local time ("time"), a landscape.
 */
public class PendingInput {
	public String locationId;
	public String landscapeId;
	public Date localDay;
	public Date localTime;

	public void read(Intent intent) {
		// Any other action leaves all fields as they were.
		if (intent == null || !"open".equals(intent.getAction())) return;
		// A missing extra gives null.
		locationId = intent.getStringExtra("locationId");
		landscapeId = intent.getStringExtra("landscapeId");
		localDay = Clock.parseDate(intent.getStringExtra("date"));
		localTime = Clock.parseLocalTime(intent.getStringExtra("time"));
	}
}
