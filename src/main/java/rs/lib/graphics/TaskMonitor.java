package rs.lib.graphics;

import rs.lib.event.EventDispatcher;
import rs.lib.task.Task;

/**
 * Where the stage's content announces the tasks it starts, so a wait screen can follow them.
 */
public class TaskMonitor {
	public EventDispatcher onTaskAdded = new EventDispatcher();
	private Task myLastTask;

	public void addTask(Task task) {
		// Only the newest task is kept, and it is set before the dispatch, so listeners can read
		// it.
		myLastTask = task;
		onTaskAdded.dispatch(null);
	}

	public Task getLastTask() {
		return myLastTask;
	}
}
