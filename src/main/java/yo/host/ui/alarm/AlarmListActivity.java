package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm clock's list of alarms. Only its entry point is written so far; the list itself comes
 * with the alarm clock.
 */
public class AlarmListActivity extends Activity {
	public static void start(Context context) {
		context.startActivity(new Intent(context, AlarmListActivity.class));
	}
}
