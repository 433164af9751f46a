// Part of the stand-in for the AOSP DeskClock alarm engine: brings the alarm instances in line with
// the alarms (at boot, on the app's calls, after each change): every enabled alarm has one instance,
// at its next time or snoozed, scheduled with AlarmManager; other instances are cancelled and
// deleted. An instance that rang less than ten minutes ago (still ringing) is kept.
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.b.b;
import com.android.deskclock.provider.Alarm;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AlarmInitReceiver extends BroadcastReceiver {
	private static final long RINGING_MS = 10 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		a(context);
	}

	public static void a(Context context) {
		ContentResolver resolver = context.getContentResolver();
		long now = System.currentTimeMillis();
		Map<Long, Alarm> alarms = new HashMap<Long, Alarm>();
		for (Alarm alarm : Alarm.getAlarms(resolver)) {
			if (alarm.enabled) alarms.put(alarm.id, alarm);
		}
		for (b instance : b.getInstances(resolver)) {
			Alarm alarm = alarms.remove(instance.alarmId);
			boolean current = alarm != null && instance.time > now - RINGING_MS
					&& (instance.state == AlarmStateManager.SNOOZE_STATE || alarm.nextTime(instance.time - 1) == instance.time);
			if (!current) {
				AlarmStateManager.cancel(context, instance);
				instance.delete(resolver);
				if (alarm != null) alarms.put(alarm.id, alarm);
				continue;
			}
			if (!Objects.equals(alarm.ringtone, instance.i_3)) {
				instance.i_3 = alarm.ringtone;
				instance.update(resolver);
			}
			if (instance.time > now) AlarmStateManager.schedule(context, instance);
		}
		for (Alarm alarm : alarms.values()) {
			b instance = new b(alarm.id, alarm.nextTime(now), alarm.ringtone);
			instance.insert(resolver);
			AlarmStateManager.schedule(context, instance);
		}
	}
}
