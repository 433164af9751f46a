package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Waits for a task at most timeoutMs: finishes as the task does (with its error) or, when the
 * time is up first, finishes successfully and leaves the task running. Starts the task if it is
 * not running; cancelling this cancels the task.
 */
public class TimeoutTask extends Task {
	private final long myTimeoutMs;
	private final Task myTask;

	private final Runnable onTimeout = new Runnable() {
		@Override
		public void run() {
			// Once this task has finished, done() does nothing, so a timeout that fires later is
			// ignored.
			done();
		}
	};

	private final Runnable onTaskFinish = new Runnable() {
		@Override
		public void run() {
			if (myTask.getError() != null) errorFinish(myTask.getError());
			else done();
		}
	};

	private final EventListener taskFinishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The task may finish on any thread; its result is handled on the thread that started
			// this task.
			if (Thread.currentThread() == myThreadController.getThread()) onTaskFinish.run();
			else myThreadController.post(onTaskFinish);
		}
	};

	public TimeoutTask(long timeoutMs, Task task) {
		myTimeoutMs = timeoutMs;
		myTask = task;
	}

	@Override
	protected void doStart() {
		// A task that has already finished gives its result at once, and no timer is set.
		if (myTask.isFinished()) {
			onTaskFinish.run();
			return;
		}
		myThreadController.postDelayed(onTimeout, myTimeoutMs);
		// The listener is added before start(), so a task that finishes inside start() is still
		// heard.
		myTask.onFinishSignal.add(taskFinishListener);
		if (!myTask.isRunning()) myTask.start();
	}

	@Override
	protected void doFinish(TaskFinishEvent event) {
		myTask.onFinishSignal.remove(taskFinishListener);
		// Only a cancel reaches through to the task; on timeout or its own finish the task is left
		// as it is.
		if (myIsCancelled) myTask.cancel();
	}
}
