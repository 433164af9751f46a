package yo.app.alarm;

import android.media.MediaPlayer;

import rs.lib.AppHost;
import rs.lib.Log2;

import yo.app.YoApp;

/**
 * Plays the scene's sound (the ringtone RingtonePickerActivity.PICKER_URI) in a loop through the
 * app's audio, at its volume.
 */
public class SoundAlarmProgram extends AlarmProgram {
	private final YoApp.Audio myAudio;
	private MediaPlayer myPlayer;

	public SoundAlarmProgram(YoApp.Audio audio) {
		myAudio = audio;
	}

	@Override
	public void start() {
		myPlayer = new MediaPlayer();
		try {
			myPlayer.setDataSource(AppHost.getInstance().getContext(), ringtone);
			myPlayer.setLooping(true);
			// The volume is read once, so later changes to the app's volume do not reach a ringing
			// alarm.
			myPlayer.setVolume(myAudio.getVolume(), myAudio.getVolume());
			// prepare() is synchronous and blocks the caller until the source is ready.
			myPlayer.prepare();
			myPlayer.start();
		}
		catch (Exception e) {
			Log2.error(e);
			// Any failure while setting up releases the player, so nothing keeps playing and a
			// later stop() does nothing.
			stop();
		}
	}

	@Override
	public void stop() {
		if (myPlayer == null) return;
		myPlayer.release();
		myPlayer = null;
	}
}
