package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.Alarm;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rs.lib.controls.Button;

import yo.app.AppLauncher;
import yo.app.view.hud.AlarmOverlay;
import yo.host.model.options.SoundPrefs;
import yo.host.ui.alarm.RingtonePickerActivity;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;

/**
 * An alarm with the scene's sound fires: MainActivity shows the overlay and plays the sound;
 * snooze or dismiss stop it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlarmRingTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private final Alarm alarm = new Alarm(7, 30);
	private StubServer myServer;
	private ActivityController<MainActivity> myController;
	private AlarmOverlay myOverlay;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtonePickerActivity.PICKER_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		alarm.ringtone = RingtonePickerActivity.PICKER_URI;
		Alarm.addAlarm(context, alarm);
		Intent fired = shadowOf(alarmManager.peekNextScheduledAlarm().operation).getSavedIntent();
		myServer = AppLauncher.startServer("gn:2643743");
		myController = Robolectric.buildActivity(MainActivity.class, fired).setup();
		AppLauncher.runFor(2000);
		myOverlay = AppLauncher.getApp(myController.get()).getAppView().hud.getAlarmOverlay();
		assertTrue(myOverlay.isShown());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// the app's audio plays it, at the app's volume
		assertEquals(SoundPrefs.getVolume(), players.get(0).getLeftVolume(), 0);
	}

	@After
	public void tearDown() {
		myController.pause().stop().destroy();
		myServer.stop();
		YoServer.geti().setServerUrl(null);
	}

	private void tap(int child) throws InterruptedException {
		Button button = (Button) myOverlay.children.get(child);
		AppLauncher.tap(button, button.getWidth(), button.getHeight());
	}

	@Test
	public void snoozeStopsTheSoundReschedulesAndCloses() throws Exception {
		tap(1);

		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(myController.get().isFinishing());
		assertEquals(System.currentTimeMillis() + AlarmStateManager.SNOOZE_MS, alarmManager.peekNextScheduledAlarm().getTriggerAtMs(), 5000);
	}

	@Test
	public void dismissStopsTheSoundAndStaysInTheApp() throws Exception {
		tap(2);

		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(myController.get().isFinishing());
		assertEquals(alarm.nextTime(System.currentTimeMillis()), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
	}
}
