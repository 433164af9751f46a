/*
 * Checks task queue scheduling with tasks finished by hand. Plain children run together, and a
 * successive child waits for all earlier ones. A child added from a finish callback keeps the
 * queue alive, and child errors fail the queue unless ignored. A watcher queue follows tasks
 * started elsewhere, and a timeout task finishes on time.
 */
package rs.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import rs.lib.RsError;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
	@Test
	public void successiveChildWaitsForEarlierOnes() {
		TaskQueue queue = new TaskQueue();
		ManualTask a = new ManualTask();
		ManualTask b = new ManualTask();
		ManualTask c = new ManualTask();
		queue.add(a);
		queue.add(b);
		queue.add(c, false, "successive");
		queue.start();
		assertTrue(a.isRunning() && b.isRunning());
		assertFalse(c.isRunning());
		a.done();
		// c still waits for b.
		assertFalse(c.isRunning());
		b.done();
		assertTrue(c.isRunning());
		c.done();
		assertTrue(queue.isSuccess());
	}

	@Test
	public void childAddedFromFinishCallbackKeepsQueueRunning() {
		final TaskQueue queue = new TaskQueue();
		final ManualTask later = new ManualTask();
		TaskQueue empty = new TaskQueue();
		empty.onFinishCallback = new Task.Callback() {
			@Override
			public void onFinish(TaskFinishEvent event) {
				queue.add(later);
			}
		};
		queue.add(empty, false, "successive");
		queue.start();
		// An empty queue finishes as soon as it starts, firing its callback within start.
		assertTrue(empty.isFinished());
		assertTrue(queue.isRunning());
		assertTrue(later.isRunning());
		later.done();
		assertTrue(queue.isSuccess());
	}

	@Test
	public void childErrorFailsQueueUnlessIgnored() {
		TaskQueue queue = new TaskQueue();
		ManualTask ignored = new ManualTask();
		ManualTask failing = new ManualTask();
		ManualTask other = new ManualTask();
		// true ignores this child's error.
		queue.add(ignored, true);
		queue.add(failing);
		queue.add(other);
		queue.start();
		ignored.errorFinish(new RsError("a", "ignored"));
		assertTrue(queue.isRunning());
		RsError error = new RsError("b", "failed");
		failing.errorFinish(error);
		// The first error that is not ignored becomes the queue's error, the same object; the
		// other child is cancelled and the child list emptied.
		assertSame(error, queue.getError());
		assertTrue(other.isCancelled());
		assertEquals(0, queue.getChildren().size());
	}

	@Test
	public void watcherRunsWhileWatchedTasksRun() {
		TaskQueue watcher = new TaskQueue();
		watcher.setWatcher(true);
		ManualTask task = new ManualTask();
		watcher.add(task);
		// A watcher counts as running without start and does not start its children itself.
		assertTrue(watcher.isRunning());
		assertFalse(task.isRunning());
		task.start();
		task.done();
		// Once every watched task is done the watcher succeeds; adding a running task restarts it,
		// and cancelling that task finishes it without error.
		assertTrue(watcher.isSuccess());
		ManualTask next = new ManualTask();
		next.start();
		watcher.add(next);
		assertTrue(watcher.isRunning());
		next.cancel();
		assertTrue(watcher.isFinished());
		assertNull(watcher.getError());
	}

	@Test
	public void timeoutFinishesAfterTimeLeavingTaskRunning() {
		ManualTask slow = new ManualTask();
		TimeoutTask timeout = new TimeoutTask(2000, slow);
		timeout.start();
		assertTrue(slow.isRunning());
		// 1999 ms of looper time is one short of the 2000 ms limit.
		shadowOf(Looper.getMainLooper()).idleFor(1999, TimeUnit.MILLISECONDS);
		assertTrue(timeout.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertTrue(timeout.isSuccess());
		// The timeout succeeds on its own and leaves the watched task running.
		assertTrue(slow.isRunning());
	}
}
