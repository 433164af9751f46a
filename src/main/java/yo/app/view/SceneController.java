package yo.app.view;

import rs.lib.task.Task;
import rs.lib.time.Timer;

import yo.host.controller.HostStageController;
import yo.host.controller.WaitScreenController;
import yo.lib.model.location.Location;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * The app's scene: the stage controller of the location's stage, the wait screen over tasks run
 * through the task runner, and the animator that draws frames while the scene plays.
 */
public class SceneController extends HostStageController {
	/**
	 * Runs once the first landscape is on the stage.
	 */
	public Runnable onReady;
	/**
	 * 1000 / 30 is 33 ms in integer division, about 30 frames a second.
	 */
	private final Timer myAnimator = new Timer(1000 / 30);
	private final TaskRunner myTaskRunner = new TaskRunner();
	private WaitScreenController myWaitScreenController;

	public SceneController(Location location) {
		super(location);
	}

	@Override
	public void attach(LandscapeLoadTask task) {
		super.attach(task);
		// The wait screen is added after the landscape, so it is above it. AppView puts the HUD
		// just below it.
		myWaitScreenController = new WaitScreenController(stage);
		myWaitScreenController.start();
		stage.addChild(myWaitScreenController.getWaitScreen());
		// onReady runs once the wait screen is in place.
		if (onReady != null) onReady.run();
	}

	@Override
	public void detach() {
		// The animator stops first, so no frame is drawn while the stage is taken down.
		myAnimator.stop();
		if (myWaitScreenController != null) myWaitScreenController.stop();
		super.detach();
	}

	/**
	 * The scene follows the settings again (fun mode, parallax) after a screen that changes them.
	 */
	public void updateScene() {
		// Does nothing before the stage exists.
		if (stage != null) onStageReady();
	}

	public Timer getAnimator() {
		return myAnimator;
	}

	public TaskRunner getTaskRunner() {
		return myTaskRunner;
	}

	public boolean isBusy() {
		return myWaitScreenController != null && myWaitScreenController.isRunning();
	}

	public class TaskRunner {
		/**
		 * Starts the task (if not started yet); with wait the wait screen covers the scene until
		 * the task finishes.
		 */
		public void run(Task task, boolean wait) {
			// Before the wait screen exists, a task asked to wait is just started.
			if (wait && myWaitScreenController != null) {
				stage.getTaskMonitor().addTask(task);
				return;
			}
			// A task that is running or finished is not started again.
			if (!task.isRunning() && !task.isFinished()) task.start();
		}
	}
}
