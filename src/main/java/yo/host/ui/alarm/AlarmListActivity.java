/*
 * Lists the alarms from the deskclock provider and edits them in place. Each change is written
 * through Alarm's static methods and then passed to onAlarmsChange: an alarm added from the time
 * picker, a switch toggled, an alarm deleted or a ringtone picked. onAlarmsChange reloads the
 * whole list and rewrites the options mirror. The ringtone picker is a separate activity, and its
 * result is matched to the alarm remembered in myRingtoneAlarm.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.deskclock.provider.Alarm;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rs.lib.json.JsonUtil;
import yo.app.R;
import yo.host.model.options.Options;

/**
 * The alarms of the alarm clock: their times, on/off switches, ringtones; add (time picker) and
 * delete. The alarm clock's store (com.android.deskclock) holds them and schedules them; each
 * change is mirrored into the options as alarmClock/alarms/{id}/enabled (1 or 0).
 */
public class AlarmListActivity extends AppCompatActivity {
	private static final int PICK_RINGTONE = 1;

	private final List<Alarm> myAlarms = new ArrayList<Alarm>();
	private ArrayAdapter<Alarm> myAdapter;
	/**
	 * The alarm whose ringtone picker is open; it is set on tap and cleared once the result is
	 * stored.
	 */
	private Alarm myRingtoneAlarm;

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, AlarmListActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_list_activity);
		// Resource id 0 is not used because getView inflates the row itself; recycled rows are
		// bound again through bindItem.
		myAdapter = new ArrayAdapter<Alarm>(this, 0, myAlarms) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = getLayoutInflater().inflate(R.layout.alarm_list_item, parent, false);
				bindItem(view, getItem(position));
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.alarm_list);
		list.setEmptyView(findViewById(R.id.alarm_empty));
		list.setAdapter(myAdapter);
		findViewById(R.id.alarm_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the current time in the device's 12 or 24 hour format; a new
				// alarm starts with the picker's default ringtone.
				Calendar now = Calendar.getInstance();
				new TimePickerDialog(AlarmListActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker picker, int hour, int minutes) {
						Alarm alarm = new Alarm(hour, minutes);
						alarm.ringtone = RingtonePickerActivity.PICKER_URI;
						Alarm.addAlarm(AlarmListActivity.this, alarm);
						onAlarmsChange();
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(AlarmListActivity.this)).show();
			}
		});
		onAlarmsChange();
	}

	private void bindItem(View view, final Alarm alarm) {
		// Only hour and minute are replaced on today's calendar, so only the time matters to the
		// formatted text.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, alarm.hour);
		time.set(Calendar.MINUTE, alarm.minutes);
		((TextView) view.findViewById(R.id.alarm_time)).setText(DateFormat.getTimeFormat(this).format(time.getTime()));

		TextView ringtone = (TextView) view.findViewById(R.id.alarm_ringtone);
		ringtone.setText(RingtonePickerActivity.getTitle(this, alarm.ringtone));
		ringtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myRingtoneAlarm = alarm;
				Intent intent = new Intent(AlarmListActivity.this, RingtonePickerActivity.class);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.ringtone);
				startActivityForResult(intent, PICK_RINGTONE);
			}
		});

		CompoundButton enabled = (CompoundButton) view.findViewById(R.id.alarm_enabled);
		// The listener is removed before setChecked because a recycled row still holds the
		// previous alarm's listener, which would fire and update that alarm.
		enabled.setOnCheckedChangeListener(null);
		enabled.setChecked(alarm.enabled);
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				alarm.enabled = isChecked;
				Alarm.updateAlarm(AlarmListActivity.this, alarm);
				onAlarmsChange();
			}
		});

		view.findViewById(R.id.alarm_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Alarm.deleteAlarm(AlarmListActivity.this, alarm.id);
				onAlarmsChange();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or a request other than PICK_RINGTONE leaves the alarm unchanged.
		if (requestCode != PICK_RINGTONE || resultCode != RESULT_OK || myRingtoneAlarm == null) return;
		myRingtoneAlarm.ringtone = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		Alarm.updateAlarm(this, myRingtoneAlarm);
		myRingtoneAlarm = null;
		onAlarmsChange();
	}

	private void onAlarmsChange() {
		myAlarms.clear();
		// Reloaded from the provider instead of patched, so the list shows what the provider holds
		// after the change, deletions included.
		myAlarms.addAll(Alarm.getAlarms(getContentResolver()));
		myAdapter.notifyDataSetChanged();

		Options options = Options.getMainInstance();
		// Built fresh on each change so that deleted alarms drop out: alarm 3 on and alarm 7 off
		// give {"3":{"enabled":1},"7":{"enabled":0}}, which replaces alarmClock/alarms.
		JSONObject alarms = new JSONObject();
		for (Alarm alarm : myAlarms) {
			JsonUtil.putInt(JsonUtil.createObject(alarms, String.valueOf(alarm.id)), "enabled", alarm.enabled ? 1 : 0);
		}
		JsonUtil.putObject(JsonUtil.getObject(options.getJson(), "alarmClock", true), "alarms", alarms);
		options.invalidate();
	}
}
