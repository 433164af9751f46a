/*
 * Drives the alarm code against Robolectric's alarm manager and media player shadows. It checks
 * what gets scheduled and what the scheduled intent carries, then what happens to the ringtone
 * player and the schedule on snooze and dismiss.
 */
package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.b.b;
import com.android.deskclock.provider.Alarm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alarm clock stand-in schedules enabled alarms to start the app, snoozes, and dismisses. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	/**
	 * Shadow of the system alarm manager, read to see which alarms are scheduled and when.
	 */
	private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void enabledAlarmStartsMainActivityAtItsTime() {
		Alarm off = new Alarm(6, 0);
		off.enabled = false;
		Alarm.addAlarm(context, off);
		Alarm alarm = Alarm.addAlarm(context, new Alarm(7, 30));

		// The disabled 6:00 alarm is stored but not scheduled.
		assertEquals(1, alarmManager.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager.peekNextScheduledAlarm();
		// Scheduled for the alarm's next occurrence after now.
		assertEquals(alarm.nextTime(System.currentTimeMillis()), scheduled.getTriggerAtMs());
		Intent intent = shadowOf(scheduled.operation).getSavedIntent();
		assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", intent.getAction());
		assertEquals("yo.app.activity.MainActivity", intent.getComponent().getClassName());
		// The "_id" extra names a record whose alarmId is this alarm's id.
		assertEquals(alarm.id, b.a(resolver, intent.getLongExtra("_id", -1)).alarmId);
	}

	@Test
	public void snoozeReschedulesAndDismissStopsTheSound() {
		Uri tone = Uri.parse("content://media/internal/audio/media/1");
		// The shadow player needs media info for the tone's source; here it is 1000 ms long and
		// prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects each shadow player as it is created, to check the ringtone's state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Alarm alarm = new Alarm(7, 30);
		alarm.ringtone = tone;
		Alarm.addAlarm(context, alarm);
		b instance = b.getInstances(resolver).get(0);

		com.android.deskclock.alarms.a.a(context, instance, false);
		// The test expects the ringtone's player to be started after this call.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		context.sendBroadcast(AlarmStateManager.a(context, "SNOOZE_TAG", instance, 4));
		// Runs the main looper so the broadcast receiver handles the snooze.
		shadowOf(Looper.getMainLooper()).idle();
		// Rescheduled about SNOOZE_MS from now, within a second.
		assertEquals(System.currentTimeMillis() + AlarmStateManager.SNOOZE_MS, alarmManager.peekNextScheduledAlarm().getTriggerAtMs(), 1000);

		com.android.deskclock.alarms.a.a(context);
		// The ringtone's player is expected to be released (END) here.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		context.sendBroadcast(AlarmStateManager.a(context, "DISMISS_TAG", instance, 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(b.a(resolver, instance.id));
		// After dismissal one alarm stays scheduled, at the alarm's regular next occurrence.
		assertEquals(1, alarmManager.getScheduledAlarms().size());
		assertEquals(alarm.nextTime(System.currentTimeMillis()), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
	}
}
