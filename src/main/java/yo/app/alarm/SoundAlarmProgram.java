package yo.app.alarm;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import rs.lib.AppHost;
import rs.lib.Log2;

import yo.app.YoApp;

/**
 * Plays the ringtone in a loop at the app's volume (unless the alarm service plays already).
 */
public class SoundAlarmProgram extends AlarmProgram {
	private final YoApp.Audio myAudio;
	private MediaPlayer myPlayer;

	public SoundAlarmProgram(YoApp.Audio audio) {
		myAudio = audio;
	}

	@Override
	public void start() {
		if (serviceRunning || ringtone == null) return;
		myPlayer = new MediaPlayer();
		try {
			myPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			myPlayer.setDataSource(AppHost.getInstance().getContext(), ringtone);
			myPlayer.setLooping(true);
			myPlayer.setVolume(myAudio.getVolume(), myAudio.getVolume());
			myPlayer.prepare();
			myPlayer.start();
		}
		catch (IOException e) {
			Log2.logException(e);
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
