/*
 * Checks a timer built with a 1000 ms delay and a repeat count of 2. It ticks twice and stops,
 * reset lets it count again, and stop halts it.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	@Test
	public void ticksRepeatCountTimesAndResetStartsTheCountAgain() {
		Timer timer = new Timer(1000, 2);
		final int[] ticks = {0};
		timer.onTick.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				ticks[0]++;
			}
		});
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, ticks[0]);
		assertFalse(timer.isRunning());

		timer.reset();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// At 1500 ms only the tick at 1000 ms has come.
		assertEquals(3, ticks[0]);
		assertEquals(1000, timer.getDelta());
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// No ticks come after stop, however long the looper runs.
		assertEquals(3, ticks[0]);
	}
}
