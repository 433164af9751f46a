/*
 * Builds a single-choice list with the scene sound in row 0 and each system alarm sound after it,
 * checks the row of the incoming URI, and returns the tapped row's URI at once. myUris and the
 * adapter's titles are filled in the same order, so one position indexes both. getTitle turns a
 * stored URI back into a label for other screens.
 */
package yo.host.ui.alarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;

/**
 * Chooses an alarm's ringtone: the scene's own sound (PICKER_URI, which the app plays itself) or
 * one of the system alarm sounds. Takes the current one in RingtoneManager.EXTRA_RINGTONE_EXISTING_URI
 * and returns the chosen one in RingtoneManager.EXTRA_RINGTONE_PICKED_URI.
 */
public class RingtonePickerActivity extends AppCompatActivity {
	public static final Uri PICKER_URI = Uri.parse("android.resource://yo.app/raw/alarm_scene");

	/**
	 * Index i holds the URI of list row i, in step with the titles built in onCreate; index 0 is
	 * always PICKER_URI.
	 */
	private final List<Uri> myUris = new ArrayList<Uri>();

	/**
	 * Any stored value gets a label: the scene URI maps to its own string, and a null URI or one
	 * RingtoneManager cannot resolve falls back to the default-sound label.
	 */
	public static String getTitle(Context context, Uri uri) {
		if (PICKER_URI.equals(uri)) return context.getString(R.string.alarm_scene_sound);
		Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
		return ringtone == null ? context.getString(R.string.alarm_default_sound) : ringtone.getTitle(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> titles = new ArrayList<String>();
		myUris.add(PICKER_URI);
		titles.add(getString(R.string.alarm_scene_sound));
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_ALARM);
		Cursor cursor = manager.getCursor();
		while (cursor.moveToNext()) {
			// The cursor is walked in order, and getRingtoneUri takes the same position, so each
			// URI lands beside its title.
			myUris.add(manager.getRingtoneUri(cursor.getPosition()));
			titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
		}

		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
		// indexOf finds the row of the current sound; for example PICKER_URI gives row 0, while a
		// missing extra or an unlisted sound gives -1, which matches no row.
		list.setItemChecked(myUris.indexOf(getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI)), true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes myUris because both lists were filled together; the first
				// tap sets RESULT_OK and closes the screen.
				setResult(RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, myUris.get(position)));
				finish();
			}
		});
		setContentView(list);
	}
}
