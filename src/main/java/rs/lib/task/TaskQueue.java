package rs.lib.task;

import java.util.ArrayList;
import java.util.HashSet;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs its children and finishes when none is left; children may be added while it runs.
 * Children start in the order they were added: a "parallel" child starts at once, a "successive"
 * one only after every child before it has finished, and children after a running successive one
 * wait for it. A child's error finishes the queue with that error and cancels the rest, unless the
 * child was added with ignoreError.
 * A watcher queue starts no children: it runs while the tasks added to it (started by others) run,
 * starts again when a task is added after it finished, and reports the first error among them.
 * Children's finish is handled on the queue's thread.
 */
public class TaskQueue extends Task {
	/**
	 * Children added and not yet finished, whether running or waiting, in the order they were
	 * added.
	 */
	protected ArrayList<Task> myChildren = new ArrayList<Task>();
	private final HashSet<Task> mySuccessive = new HashSet<Task>();
	private final HashSet<Task> myErrorIgnored = new HashSet<Task>();
	private boolean myIsWatcher = false;
	private RsError myChildError;
	private boolean myIsInNext = false;
	private boolean myIsNextPending = false;

	private final EventListener onChildFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final Task child = ((TaskFinishEvent) event).getTask();
			// A child that finishes on another thread is handed over to the queue's thread, so the
			// child list is changed only there.
			if (myThreadController != null && Thread.currentThread() != myThreadController.getThread()) {
				myThreadController.post(new Runnable() {
					@Override
					public void run() {
						childFinished(child);
					}
				});
				return;
			}
			childFinished(child);
		}
	};

	public void setWatcher(boolean value) {
		myIsWatcher = value;
	}

	public ArrayList<Task> getChildren() {
		return myChildren;
	}

	public void add(Task task) {
		add(task, false, "parallel");
	}

	public void add(Task task, boolean ignoreError) {
		add(task, ignoreError, "parallel");
	}

	/**
	 * @param mode "parallel" or "successive"
	 */
	public void add(Task task, boolean ignoreError, String mode) {
		// A task that has already finished is skipped, because no finish would ever come to remove
		// it from the list.
		if (task.isFinished() && !task.isRunning()) return;
		if (myChildren.contains(task)) return;
		myChildren.add(task);
		if ("successive".equals(mode)) mySuccessive.add(task);
		if (ignoreError) myErrorIgnored.add(task);
		task.onFinishSignal.add(onChildFinish);
		// A running queue starts the child at once if its mode allows; a stopped, non-watcher
		// queue waits for start().
		if (myIsRunning) {
			next();
		}
		else if (myIsWatcher) {
			start();
		}
	}

	@Override
	protected void doStart() {
		myChildError = null;
		next();
	}

	private void childFinished(Task child) {
		// The finish of a task that is no longer a child, such as one dropped in doFinish, is
		// ignored.
		if (!myChildren.remove(child)) return;
		child.onFinishSignal.remove(onChildFinish);
		mySuccessive.remove(child);
		boolean ignored = myErrorIgnored.remove(child);
		// Once the queue has finished, the bookkeeping still happens but nothing further is
		// started.
		if (!myIsRunning) return;
		if (child.getError() != null && !ignored) {
			if (!myIsWatcher) {
				errorFinish(child.getError());
				return;
			}
			// A watcher keeps only the first error and reports it when its last task finishes.
			if (myChildError == null) myChildError = child.getError();
		}
		next();
	}

	private void next() {
		// A child that finishes inside its own start() calls next() again; the nested call only
		// marks a pending pass, which the outer loop then makes.
		if (myIsInNext) {
			myIsNextPending = true;
			return;
		}
		myIsInNext = true;
		do {
			myIsNextPending = false;
			if (!myIsWatcher) startReadyChildren();
		} while (myIsNextPending && myIsRunning);
		myIsInNext = false;
		// Checked after the loop, so a queue started with no children finishes at once.
		if (myIsRunning && myChildren.isEmpty()) {
			if (myChildError != null) errorFinish(myChildError);
			else done();
		}
	}

	private void startReadyChildren() {
		boolean busy = false;
		// This loops over a copy, because starting a child can finish it and remove it from the
		// list.
		for (Task child : new ArrayList<Task>(myChildren)) {
			if (!myIsRunning) return;
			if (!myChildren.contains(child)) continue;
			boolean successive = mySuccessive.contains(child);
			// A successive child waits while any child before it still runs, and so does every
			// child after it.
			if (successive && busy) return;
			if (!child.isRunning() && !child.isFinished()) child.start();
			if (child.isRunning()) {
				busy = true;
				if (successive) return;
			}
		}
	}

	@Override
	protected void doFinish(TaskFinishEvent event) {
		// The list is cleared and the listener removed first, so the finishes that cancel() causes
		// below do not reach childFinished. A watcher leaves its tasks running, since others
		// started them.
		ArrayList<Task> children = new ArrayList<Task>(myChildren);
		myChildren.clear();
		mySuccessive.clear();
		myErrorIgnored.clear();
		for (Task child : children) {
			child.onFinishSignal.remove(onChildFinish);
			if (!myIsWatcher) child.cancel();
		}
	}
}
