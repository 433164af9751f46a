// Part of the stand-in for the AOSP DeskClock alarm engine: an alarm the user sets (time of day,
// on/off, ringtone). An enabled alarm rings every day at its time. Adding, changing or deleting one
// reschedules all alarms (AlarmInitReceiver.a).
package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.deskclock.AlarmInitReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class Alarm {
	private static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY + "/alarms");

	public long id = -1;
	public int hour;
	public int minutes;
	public boolean enabled = true;
	/** A ringtone URI, or the app's own marker for the scene's sound; null: the default alarm sound. */
	public Uri ringtone;

	public Alarm(int hour, int minutes) {
		this.hour = hour;
		this.minutes = minutes;
	}

	/** The first moment after the given time at which this alarm's time of day comes. */
	public long nextTime(long after) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(after);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.getTimeInMillis() <= after) calendar.add(Calendar.DAY_OF_YEAR, 1);
		return calendar.getTimeInMillis();
	}

	/** All alarms, earliest time of day first. */
	public static List<Alarm> getAlarms(ContentResolver resolver) {
		List<Alarm> alarms = new ArrayList<Alarm>();
		Cursor cursor = resolver.query(CONTENT_URI, new String[] {"_id", "hour", "minutes", "enabled", "ringtone"}, null, null, "hour, minutes");
		try {
			while (cursor.moveToNext()) {
				Alarm alarm = new Alarm(cursor.getInt(1), cursor.getInt(2));
				alarm.id = cursor.getLong(0);
				alarm.enabled = cursor.getInt(3) != 0;
				alarm.ringtone = cursor.isNull(4) ? null : Uri.parse(cursor.getString(4));
				alarms.add(alarm);
			}
		} finally {
			cursor.close();
		}
		return alarms;
	}

	public static Alarm addAlarm(Context context, Alarm alarm) {
		alarm.id = ContentUris.parseId(context.getContentResolver().insert(CONTENT_URI, alarm.values()));
		AlarmInitReceiver.a(context);
		return alarm;
	}

	public static void updateAlarm(Context context, Alarm alarm) {
		context.getContentResolver().update(CONTENT_URI, alarm.values(), "_id=?", new String[] {String.valueOf(alarm.id)});
		AlarmInitReceiver.a(context);
	}

	public static void deleteAlarm(Context context, long id) {
		context.getContentResolver().delete(CONTENT_URI, "_id=?", new String[] {String.valueOf(id)});
		AlarmInitReceiver.a(context);
	}

	private ContentValues values() {
		ContentValues values = new ContentValues();
		values.put("hour", hour);
		values.put("minutes", minutes);
		values.put("enabled", enabled ? 1 : 0);
		values.put("ringtone", ringtone == null ? null : ringtone.toString());
		return values;
	}
}
