// Part of the stand-in for the AOSP DeskClock alarm engine: the klaxon, under the obfuscated name
// MainFragment uses. a(context, instance, serviceRunning) plays the instance's ringtone (the default
// alarm sound when it has none) in a loop on the alarm stream (serviceRunning is AlarmService.a() != 0,
// never true here); a(context) stops it.
package com.android.deskclock.alarms;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.android.deskclock.b.b;

public final class a {
	private static MediaPlayer ourPlayer;

	/**
	 * Sound only: AOSP's klaxon can also vibrate, which this stub never does.
	 */
	public static void a(Context context, b instance, boolean serviceRunning) {
		a(context);
		Uri uri = instance.i_3 != null ? instance.i_3 : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, uri);
			player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
			player.setLooping(true);
			player.prepare();
			player.start();
			ourPlayer = player;
		} catch (Exception e) {
			Log.e("AlarmKlaxon", "Cannot play " + uri, e);
			player.release();
		}
	}

	public static void a(Context context) {
		if (ourPlayer == null) return;
		ourPlayer.stop();
		ourPlayer.release();
		ourPlayer = null;
	}
}
