// Part of the stand-in for the AOSP DeskClock alarm engine. In this stand-in no separate alarm
// service runs (the alarm starts MainActivity itself), so its state a() is always 0.
package com.android.deskclock.alarms;

public final class AlarmService {

	public static int a() {
		return 0;
	}
}
