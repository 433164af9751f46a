package yo.app.alarm;

import android.net.Uri;

/**
 * What the app plays while an alarm rings in it. serviceRunning: the alarm service runs beside
 * the app.
 */
public abstract class AlarmProgram {
	public boolean serviceRunning;
	/**
	 * The sound start() plays. It must be set before start().
	 */
	public Uri ringtone;

	public abstract void start();

	public abstract void stop();
}
