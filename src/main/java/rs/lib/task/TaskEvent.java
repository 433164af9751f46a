/*
 * Carries the task an event concerns; Task.start() dispatches one typed "start".
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {
	private final Task myTask;

	public TaskEvent(String type, Task task) {
		super(type);
		myTask = task;
	}

	public Task getTask() {
		return myTask;
	}
}
