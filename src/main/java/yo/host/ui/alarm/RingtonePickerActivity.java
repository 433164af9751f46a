package yo.host.ui.alarm;

import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

/**
 * Picks the alarm's ringtone. PICKER_URI marks a ringtone the app plays itself. Only its entry
 * point is written so far.
 */
public class RingtonePickerActivity extends AppCompatActivity {
	public static final Uri PICKER_URI = Uri.parse("yowindow://ringtone");
}
