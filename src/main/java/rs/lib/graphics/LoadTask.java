package rs.lib.graphics;

import rs.lib.task.Task;

/**
 * A task that loads something; a Factory makes a fresh one each time the thing has to be loaded
 * again (after the GL context is lost, for textures).
 */
public abstract class LoadTask extends Task {
	public static abstract class Factory {
		/**
		 * Each call returns a new task, since one task does one load.
		 */
		public abstract LoadTask create();
	}
}
