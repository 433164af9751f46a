// Part of the stand-in for the AOSP DeskClock alarm engine: an alarm instance (one ringing of an
// alarm at a given moment), under the obfuscated name MainFragment uses; a(resolver, id) loads one,
// i_3 is its ringtone.
package com.android.deskclock.b;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.deskclock.provider.AlarmProvider;

import java.util.ArrayList;
import java.util.List;

public final class b {
	private static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY + "/instances");
	private static final String[] COLUMNS = {"_id", "alarm_id", "time", "ringtone", "state"};

	public long id = -1;
	public long alarmId;
	/** When it rings, in milliseconds since the epoch. */
	public long time;
	/** The ringtone, as the alarm had it. */
	public Uri i_3;
	/** AlarmStateManager's state: 0 waiting, 4 snoozed. */
	public int state;

	public b(long alarmId, long time, Uri ringtone) {
		this.alarmId = alarmId;
		this.time = time;
		i_3 = ringtone;
	}

	/** The instance with this id, or null. */
	public static b a(ContentResolver resolver, long id) {
		List<b> instances = query(resolver, "_id=?", new String[] {String.valueOf(id)});
		return instances.isEmpty() ? null : instances.get(0);
	}

	public static List<b> getInstances(ContentResolver resolver) {
		return query(resolver, null, null);
	}

	private static List<b> query(ContentResolver resolver, String selection, String[] args) {
		List<b> instances = new ArrayList<b>();
		Cursor cursor = resolver.query(CONTENT_URI, COLUMNS, selection, args, null);
		try {
			while (cursor.moveToNext()) {
				b instance = new b(cursor.getLong(1), cursor.getLong(2), cursor.isNull(3) ? null : Uri.parse(cursor.getString(3)));
				instance.id = cursor.getLong(0);
				instance.state = cursor.getInt(4);
				instances.add(instance);
			}
		} finally {
			cursor.close();
		}
		return instances;
	}

	public void insert(ContentResolver resolver) {
		id = ContentUris.parseId(resolver.insert(CONTENT_URI, values()));
	}

	public void update(ContentResolver resolver) {
		resolver.update(CONTENT_URI, values(), "_id=?", new String[] {String.valueOf(id)});
	}

	public void delete(ContentResolver resolver) {
		resolver.delete(CONTENT_URI, "_id=?", new String[] {String.valueOf(id)});
	}

	private ContentValues values() {
		ContentValues values = new ContentValues();
		values.put("alarm_id", alarmId);
		values.put("time", time);
		values.put("ringtone", i_3 == null ? null : i_3.toString());
		values.put("state", state);
		return values;
	}

	@Override
	public String toString() {
		return "AlarmInstance(id=" + id + ", alarmId=" + alarmId + ", time=" + time + ", state=" + state + ")";
	}
}
