package rs.lib.task;

import rs.lib.RsError;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;

/**
 * A piece of work that starts, maybe reports progress, and finishes once: done, with an error, or
 * cancelled. start() remembers the controller of the starting thread; work running elsewhere posts
 * its result back to it before calling done() or errorFinish().
 * On finish, doFinish() runs first, then onFinishCallback, then onFinishSignal.
 */
public class Task {
	public interface OnFinishCallback {
		void onFinish(TaskFinishEvent event);
	}

	public interface Callback extends OnFinishCallback {
	}

	public EventDispatcher onStartSignal = new EventDispatcher();
	public EventDispatcher onFinishSignal = new EventDispatcher();
	public OnFinishCallback onFinishCallback;
	/**
	 * Whether the task counts in its parent's progress.
	 */
	public boolean progressable = true;

	protected ThreadController myThreadController;
	protected String myName;
	protected boolean myIsRunning = false;
	protected boolean myIsFinished = false;
	protected boolean myIsCancelled = false;
	protected boolean myIsDisposed = false;
	protected RsError myError;
	protected volatile int myUnits = 0;
	protected volatile int myTotalUnits = 0;

	public void start() {
		if (myIsRunning) throw new IllegalStateException("Task is already running, " + this);
		if (myIsDisposed) throw new IllegalStateException("Task is disposed, " + this);
		// Kept so that work finishing on another thread can post its result back here; a thread
		// without a Looper cannot start a task.
		myThreadController = ThreadControllers.current();
		if (myThreadController == null) throw new IllegalStateException("Task started on a thread without a controller, " + this);
		myIsRunning = true;
		// The flags and error are reset so a finished task can be started again, unless it was
		// disposed.
		myIsFinished = false;
		myIsCancelled = false;
		myError = null;
		onStartSignal.dispatch(new TaskEvent("start", this));
		doStart();
	}

	protected void doStart() {
	}

	public void done() {
		finish();
	}

	/**
	 * Finishes the task; does nothing unless it is running, so a second finish is ignored.
	 */
	public void finish() {
		if (!myIsRunning) return;
		// Running is cleared before doFinish and the listeners run, so a cancel() or errorFinish()
		// made from them returns at once.
		myIsRunning = false;
		myIsFinished = true;
		TaskFinishEvent event = new TaskFinishEvent(this);
		doFinish(event);
		if (onFinishCallback != null) onFinishCallback.onFinish(event);
		onFinishSignal.dispatch(event);
	}

	protected void doFinish(TaskFinishEvent event) {
	}

	public void errorFinish(RsError error) {
		if (!myIsRunning) return;
		// The error is stored before finish() so doFinish, the callback and the signal all see it.
		myError = error;
		finish();
	}

	public void cancel() {
		if (!myIsRunning) return;
		myIsCancelled = true;
		finish();
	}

	/**
	 * Cancels the task if it runs; it cannot be started again.
	 */
	public void dispose() {
		cancel();
		myIsDisposed = true;
	}

	/**
	 * Records how far the task is; may be called from any thread.
	 */
	public void progress(int units, int totalUnits) {
		// The two fields are written one after the other, so a reader on another thread may see
		// units from one call and the total from another.
		myUnits = units;
		myTotalUnits = totalUnits;
	}

	public ThreadController getThreadController() {
		return myThreadController;
	}

	public String getName() {
		return myName;
	}

	public void setName(String name) {
		myName = name;
	}

	public RsError getError() {
		return myError;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isFinished() {
		return myIsFinished;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	public boolean isSuccess() {
		// A task that was never started is not a success.
		return myIsFinished && !myIsCancelled && myError == null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (myName != null ? " \"" + myName + "\"" : "");
	}
}
