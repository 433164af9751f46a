package yo.lib.stage.landscape;

import rs.lib.task.TaskFinishEvent;
import rs.lib.task.TaskQueue;

import yo.lib.stage.YoStage;

/**
 * Loads the landscape with the given id for the stage; when it finishes, landscape holds it (null
 * after an error or cancel). On
 * start, doInit() builds the landscape and adds its preload tasks.
 */
public abstract class LandscapeLoadTask extends TaskQueue {
	public Landscape landscape;
	protected final YoStage myYoStage;
	protected final String myLandscapeId;

	public LandscapeLoadTask(YoStage stage, String landscapeId) {
		myYoStage = stage;
		myLandscapeId = landscapeId;
	}

	@Override
	protected void doStart() {
		// doInit() runs before the queue starts, so the tasks it adds are run.
		doInit();
		super.doStart();
	}

	protected void doInit() {
	}

	@Override
	protected void doFinish(TaskFinishEvent event) {
		super.doFinish(event);
		// On error or cancel a landscape that was already built is disposed, so callers never get
		// a half-loaded one.
		if (landscape != null && !isSuccess()) {
			landscape.dispose();
			landscape = null;
		}
	}
}
