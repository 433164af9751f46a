/*
 * Shows a wait screen while tasks added to the stage's task monitor run, and fades it out once
 * none remain. start makes a fresh watcher queue the screen's task and subscribes to the monitor;
 * each added task still unfinished goes through waitFor, which marks the controller running
 * (firing onStart), puts the task in the queue and starts it. When the queue signals finish and is
 * still empty after three deferred main-thread passes, the screen fades out, and a successful fade
 * ends the run and fires onFinish. stop disposes the screen and unsubscribes, after which waitFor
 * only logs.
 */
package yo.host.controller;

import rs.lib.graphics.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;
import rs.lib.task.Task;
import rs.lib.task.TaskQueue;
import rs.lib.Log2;

import yo.host.Host;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.lib.ui.screen.wait.WaitScreen.FinishCallback;

public class WaitScreenController {
	private Stage stage;
	private TaskQueue watcherTask;
	private EventListener watcherFinishListener = new EventListener() {
		public void onEvent(Event event) {
			final ThreadController controller = ThreadControllers.getInstance().getMainController();
			controller.checkThread();
			// checks after three deferred passes whether the watcher queue is still empty
			controller.invokeLater(new Runnable() {
				@Override
				public void run(){
					controller.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							controller.invokeLater(new Runnable() {
								
								@Override
								public void run() {
									// After stop has disposed the screen, the deferred check does
									// nothing.
									if (waitScreen.isDisposed()) return;
									// The fade-out happens only if the queue has no children at
									// this point; its callback then ends the run.
									if (watcherTask.getChildren().size() == 0) waitScreen.fadeOut(waitFinishCallback);
								}
							});
							
						}
					});
					
				}
			});
			
		}	
	};

	private FinishCallback waitFinishCallback = new FinishCallback() {
		@Override
		public void onFinish(boolean success) {
			if (success){
				// The running check keeps end from being called when the run has already ended.
				if (WaitScreenController.this.running) WaitScreenController.this.end();
			}
		}
	};
	
	private EventListener taskStartListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The monitor's last task is taken to be the one whose addition raised this signal.
			final Task task = stage.getTaskMonitor().getLastTask();
			waitScreen.getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					// The check runs later on the wait screen's thread, so a task that finished in
					// the meantime never shows the screen.
					if (!task.isFinished()){
						waitFor(task, true);
					}
				}
			});
			
			// removes itself on the first finish signal
			task.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					task.onFinishSignal.remove(this);
				}
			});
			
		}
	};
	private WaitScreen waitScreen;
	public EventDispatcher onStart = new EventDispatcher();
	public EventDispatcher onFinish = new EventDispatcher();
	public String name = "empty";
	private boolean running = false;

	
	public WaitScreenController(Stage stage) {
		this.stage = stage;
		WaitScreen screen = new WaitScreen();
		screen.fadeIntervalSec = 0.3f;
		screen.setLocationManager(Host.getInstance().getHostModel().getLocationManager());
		screen.setVisible(true);
		screen.invalidate();
		this.waitScreen = screen;
	}

	public void start() {
		this.watcherTask = new TaskQueue();
		this.watcherTask.setName("WatcherTask, " + this.name);
		this.watcherTask.setWatcher(true);
		this.watcherTask.onFinishSignal.add(this.watcherFinishListener);
		waitScreen.setTask(this.watcherTask);
		stage.getTaskMonitor().onTaskAdded.add(taskStartListener);
	}
	
	public void stop() {
		waitScreen.dispose();
		stage.getTaskMonitor().onTaskAdded.remove(taskStartListener);
		if (this.watcherTask != null) {
			this.watcherTask.onFinishSignal.remove(this.watcherFinishListener);
			this.watcherTask = null;
		}
	}
	
	/**
	 * With instant, the screen is fully shown at once and the task is started later on the
	 * screen's thread. Otherwise the task is only added and started after a successful fade-in, so
	 * a failed fade leaves it neither queued nor started.
	 */
	public void waitFor(final Task task, boolean instant) {
		if (this.watcherTask == null) {
			Log2.severe("myWatcherTask is null");
			return;
		}
		if (task.isFinished()) return;
		// Only the first task of a run calls begin; later tasks join the same run.
		if (!this.running) begin();
		if (instant) {
			waitScreen.instantFadeIn();
			this.watcherTask.add(task);
			waitScreen.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					if (!task.isFinished() && !task.isRunning()) task.start();
				}
			});
		}
		else {
			FinishCallback fadeInCallback = new FinishCallback() {
				@Override
				public void onFinish(boolean success) {
					if (success) {
						if (!task.isCancelled() && !task.isRunning()) {
							// A fade-in that reports success below full alpha is only logged, and
							// the task still starts.
							if (waitScreen.getAlpha() != 1.0) Log2.severe("unexpected condition");
							watcherTask.add(task);
							task.start();
						}
					}
				}
			};
			waitScreen.fadeIn(fadeInCallback);
		}

	}
	
	/**
	 * begin and end toggle the running flag so that onStart and onFinish fire once per run, with
	 * repeated calls logged and ignored.
	 */
	private void begin() {
		if (this.running) {
			Log2.warning("WaitScreenController.onStart(), already running, name=" + this.name);
			return;
		}
		this.running = true;
		this.onStart.dispatch(null);
	}
	
	private void end() {
		if (!this.running) {
			Log2.warning("WaitScreenController.onFinish(), not running, name=" + this.name);
			return;
		}
		this.running = false;
		this.onFinish.dispatch(null);
	}

	public WaitScreen getWaitScreen() {
		return waitScreen;
	}

	public boolean isRunning() {
		return running;
	}
}
