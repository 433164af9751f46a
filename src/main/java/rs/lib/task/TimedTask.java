package rs.lib.task;

/**
 * TimeoutTask under the name some callers use.
 */
public class TimedTask extends TimeoutTask {
	/**
	 * Takes the same arguments as TimeoutTask: the wait in ms and the task to wait for.
	 */
	public TimedTask(long timeoutMs, Task task) {
		super(timeoutMs, task);
	}
}
