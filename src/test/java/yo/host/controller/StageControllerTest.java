/*
 * Loads the town landscape for a HostStageController's stage while a WaitScreenController covers
 * it. It polls the main looper until the wait screen finishes, then attaches the loaded task and
 * checks the landscape and the default settings. The second test only calls requestSleep, detach
 * and releaseSleep in that order, and fails only if one of them throws.
 */
package yo.host.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.AppLauncher;
import yo.lib.landscape.town.TownLandscape;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;

@RunWith(RobolectricTestRunner.class)
public class StageControllerTest {
	@Test
	public void waitScreenWhileLandscapeLoadsThenControllerAttachesIt() throws Exception {
		AppLauncher.copyBitmapOnMainThread();
		// The controller is built with null, and the stage comes from getOrCreateStage.
		HostStageController controller = new HostStageController(null);
		YoStage stage = controller.getOrCreateStage();
		stage.setSize(480, 800);
		WaitScreenController wait = new WaitScreenController(stage);
		final int[] finishes = new int[1];
		wait.onFinish.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				finishes[0]++;
			}
		});
		wait.start();
		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, "com.yowindow.town");

		// Adding the task to the stage's task monitor and idling once is enough for the wait
		// screen to be running at full alpha.
		stage.getTaskMonitor().addTask(task);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wait.isRunning());
		assertEquals(1, wait.getWaitScreen().getAlpha(), 0);
		// Polls for up to 10 s in 20 ms looper steps until onFinish has fired at least once. If it
		// never fires, the loop just ends and the assertions below fail.
		long end = System.currentTimeMillis() + 10000;
		while (finishes[0] == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}

		assertTrue(task.isSuccess());
		// After the finish, the screen has faded to alpha 0. The task is only attached after this,
		// and attaching is what puts a TownLandscape on the stage.
		assertEquals(0, wait.getWaitScreen().getAlpha(), 0);
		controller.attach(task);
		assertTrue(stage.getLandscape() instanceof TownLandscape);
		// settings' defaults: parallax on, fun mode on (its figure shows among the clouds)
		assertTrue(stage.isParallaxEnabled());
		assertTrue(stage.getClassicSky().cloudsBox.cumulusClouds.getChildAt(0).isVisible());
	}

	@Test
	public void sleepReleasedAfterDetach() {
		HostStageController controller = new HostStageController(null);
		// Releasing after detach must not throw. The test has no assertions, so an exception is
		// its only failure.
		controller.requestSleep();
		controller.detach();
		controller.releaseSleep();
	}
}
