// Part of the stand-in for the AOSP DeskClock alarm engine: schedules alarm instances with
// AlarmManager (at its time MainActivity starts with action com.trigg.alarmclock.ACTION_ALARM_TRIGGERED
// and the instance id in "_id") and, as a receiver, takes the state changes the app broadcasts:
// a(context, tag, instance, state) builds them; state 4 snoozes the instance for ten minutes,
// state 7 dismisses it (the alarm's next day is scheduled).
package com.android.deskclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.b.b;

public class AlarmStateManager extends BroadcastReceiver {
	public static final int SNOOZE_STATE = 4;
	public static final int DISMISSED_STATE = 7;
	/**
	 * A fixed ten minutes here, where AOSP DeskClock takes the snooze length from its settings.
	 */
	public static final long SNOOZE_MS = 10 * 60 * 1000;

	public static Intent a(Context context, String tag, b instance, Integer state) {
		return new Intent(context, AlarmStateManager.class)
				.setAction(tag)
				.putExtra("_id", instance.id)
				.putExtra("state", state.intValue());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		b instance = b.a(context.getContentResolver(), intent.getLongExtra("_id", -1));
		if (instance == null) return;
		int state = intent.getIntExtra("state", -1);
		if (state == SNOOZE_STATE) {
			instance.state = SNOOZE_STATE;
			instance.time = System.currentTimeMillis() + SNOOZE_MS;
			instance.update(context.getContentResolver());
			schedule(context, instance);
		}
		else if (state == DISMISSED_STATE) {
			cancel(context, instance);
			instance.delete(context.getContentResolver());
			AlarmInitReceiver.a(context);
		}
	}

	public static void schedule(Context context, b instance) {
		PendingIntent operation = pendingIntent(context, instance, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager(context).setAlarmClock(new AlarmManager.AlarmClockInfo(instance.time, operation), operation);
	}

	public static void cancel(Context context, b instance) {
		PendingIntent operation = pendingIntent(context, instance, PendingIntent.FLAG_NO_CREATE);
		if (operation == null) return;
		alarmManager(context).cancel(operation);
		operation.cancel();
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent pendingIntent(Context context, b instance, int flags) {
		Intent intent = new Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED")
				.setClassName(context, "yo.app.activity.MainActivity")
				.putExtra("_id", instance.id)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, (int) instance.id, intent, flags | PendingIntent.FLAG_IMMUTABLE);
	}
}
