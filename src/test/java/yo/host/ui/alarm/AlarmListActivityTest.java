/*
 * Runs AlarmListActivity under Robolectric with native graphics. It adds alarms through the time
 * picker, checks the stored Alarm, the scheduled AlarmManager entry and the alarm's enabled flag
 * in the Options JSON, and toggles a list row. MediaProvider answers media queries with one
 * internal sound, so that the ringtone picker has an entry to choose. A picked ringtone goes back
 * to the list through receiveResult and must reach both the alarm and the first entry from
 * b.getInstances.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.deskclock.b.b;
import com.android.deskclock.provider.Alarm;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import rs.lib.json.JsonUtil;
import yo.app.R;
import yo.host.model.options.Options;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlarmListActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * ShadowAlarmManager records what the app schedules, so the tests can read the next trigger
	 * time or the number of entries.
	 */
	private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	/**
	 * Each call builds a fresh activity, adds one alarm at hour:minutes through the time picker,
	 * and idles so the save and scheduling finish.
	 */
	private AlarmListActivity addAlarm(int hour, int minutes) {
		AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
		activity.findViewById(R.id.alarm_add).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minutes);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private View row(AlarmListActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.alarm_list);
		// A ListView has no children until it is measured and laid out, so it is forced to
		// 720x1000 px before a row is read by position.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1000);
		return list.getChildAt(position);
	}

	private int enabledInOptions(Alarm alarm) {
		// Reads the alarm's flag at "alarmClock/alarms/<id>/enabled" in the Options JSON: 1 when
		// on, 0 after switching it off.
		return JsonUtil.getInt(Options.getInstance().getJson(), "alarmClock/alarms/" + alarm.id + "/enabled");
	}

	@Test
	public void addedAlarmIsStoredScheduledAndListed() throws Exception {
		AlarmListActivity activity = addAlarm(7, 30);

		List<Alarm> alarms = Alarm.getAlarms(context.getContentResolver());
		assertEquals(1, alarms.size());
		Alarm alarm = alarms.get(0);
		assertEquals(7, alarm.hour);
		assertEquals(30, alarm.minutes);
		// A new alarm starts with RingtonePickerActivity.PICKER_URI as its ringtone.
		assertEquals(RingtonePickerActivity.PICKER_URI, alarm.ringtone);
		// The single scheduled trigger must equal the alarm's nextTime counted from now.
		assertEquals(alarm.nextTime(System.currentTimeMillis()), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(1, enabledInOptions(alarm));

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/alarm_list.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void switchedOffAlarmIsNotScheduled() {
		AlarmListActivity activity = addAlarm(6, 0);

		// Row 0 is the only alarm. Clicking its switch turns the alarm off, so nothing stays
		// scheduled and the JSON flag becomes 0.
		row(activity, 0).findViewById(R.id.alarm_enabled).performClick();

		Alarm alarm = Alarm.getAlarms(context.getContentResolver()).get(0);
		assertFalse(alarm.enabled);
		assertEquals(0, alarmManager.getScheduledAlarms().size());
		assertEquals(0, enabledInOptions(alarm));
	}

	/** The system's alarm sounds: one, "Bells". */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Columns follow the requested projection. MatrixCursor.addRow throws unless the
			// projection has exactly the four values given here.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only URIs containing "internal" get the single row with id 1; every other query gets
			// an empty cursor.
			if (uri.toString().contains("internal")) {
				cursor.addRow(new Object[] {1, "Bells", "content://media/internal/audio/media", "bells"});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void chosenRingtoneGoesToTheAlarm() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		AlarmListActivity activity = addAlarm(6, 0);
		row(activity, 0).findViewById(R.id.alarm_ringtone).performClick();
		// The ringtone button starts the picker for a result. That same request intent builds the
		// picker and later carries its result back.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		RingtonePickerActivity picker = Robolectric.buildActivity(RingtonePickerActivity.class, request).setup().get();
		ListView entries = (ListView) picker.findViewById(android.R.id.list);

		// Position 1 is expected to be the provider's row with id 1, since the URI asserted below
		// ends in /1.
		entries.performItemClick(null, 1, 1);

		Intent result = shadowOf(picker).getResultIntent();
		// Hands the picker's result code and intent to the list activity as if the picker had
		// finished.
		shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), result);
		Alarm alarm = Alarm.getAlarms(context.getContentResolver()).get(0);
		assertEquals(Uri.parse("content://media/internal/audio/media/1"), alarm.ringtone);
		// The same URI must also appear on the first entry returned by b.getInstances, in its i_3
		// field.
		assertEquals(alarm.ringtone, b.getInstances(context.getContentResolver()).get(0).i_3);
	}
}
