package yo.app.alarm;

import android.net.Uri;

/**
 * What the app does while an alarm rings in it; serviceRunning tells that the alarm service
 * already plays.
 */
public abstract class AlarmProgram {
	public boolean serviceRunning;
	public Uri ringtone;

	public abstract void start();

	public abstract void stop();
}
