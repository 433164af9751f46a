/*
 * The "finish" event Task.finish() hands to doFinish, callback and signal.
 */
package rs.lib.task;

public class TaskFinishEvent extends TaskEvent {
	public TaskFinishEvent(Task task) {
		super("finish", task);
	}
}
