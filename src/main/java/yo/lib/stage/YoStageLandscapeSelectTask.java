package yo.lib.stage;

import rs.lib.task.TaskFinishEvent;
import rs.lib.task.TaskQueue;

import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;

/**
 * Loads the landscape with the given id and puts it on the stage. A preview that fails to load
 * leaves the current landscape in place; otherwise the stage gets the error.
 */
public class YoStageLandscapeSelectTask extends TaskQueue {
	public boolean preview = false;
	private final YoStage myStage;
	private final LandscapeLoadTask myLoadTask;

	public YoStageLandscapeSelectTask(YoStage stage, String landscapeId) {
		myStage = stage;
		myName = "YoStageLandscapeSelectTask, id=" + landscapeId;
		myLoadTask = LandscapeLoadTaskFactory.build(stage, landscapeId);
		add(myLoadTask);
	}

	@Override
	protected void doFinish(TaskFinishEvent e) {
		super.doFinish(e);
		// After cancel or stage disposal the stage is left untouched.
		if (isCancelled() || myStage.isDisposed()) return;
		// A failed preview keeps the current landscape. Any other failure is passed on with a null
		// landscape, so the stage shows the plain sky.
		if (myLoadTask.getError() != null && preview) return;
		myStage.selectLandscape(myLoadTask.landscape, myLoadTask.getError());
	}
}
