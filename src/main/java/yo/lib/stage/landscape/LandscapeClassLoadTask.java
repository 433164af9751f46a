/*
 * Builds a landscape from its info and queues the landscape's preload work inside this task queue.
 * doInit looks the id up and, when the collection lacks it, creates the info from the registry and
 * caches it. If neither source knows the id, the task finishes with an error.
 */
package yo.lib.stage.landscape;

import rs.lib.RsError;
import rs.lib.task.Task;

import yo.lib.landscape.LandscapeRegistry;
import yo.lib.stage.YoStage;

/**
 * Loads a built-in landscape: its info comes from LandscapeInfoCollection (the registry's entry
 * when not there yet), its class is made and its preload tasks run.
 */
public class LandscapeClassLoadTask extends LandscapeLoadTask {

	public LandscapeClassLoadTask(YoStage stage, String landscapeId) {
		super(stage, landscapeId);
		myName = "LandscapeClassLoadTask, id=" + landscapeId;
	}

	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfo info = findInfo(myLandscapeId);
		if (info == null) {
			errorFinish(new RsError("error", "Unknown landscape id=" + myLandscapeId));
			return;
		}
		Landscape landscape;
		// The sky landscape is made with the stage directly; every other class is made
		// reflectively and then given the stage and info through init().
		if (SkyLandscape.class.equals(info.getLandscapeClass())) {
			landscape = new SkyLandscape(myYoStage);
		}
		else {
			try {
				landscape = info.getLandscapeClass().newInstance();
			}
			catch (Exception e) {
				// A class that cannot be instantiated throws instead of finishing the task with an
				// error.
				throw new RuntimeException("Can't create landscape, id=" + myLandscapeId, e);
			}
			landscape.init(myYoStage, info);
		}
		Task preloadTask = landscape.createPreloadTask(myYoStage);
		add(preloadTask);
		// Assigned after the preload task is queued; the base class disposes of it if the queue
		// does not succeed.
		this.landscape = landscape;
	}

	private static LandscapeInfo findInfo(String id) {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
		if (info != null) return info;
		for (LandscapeRegistry.LandscapeEntry entry : LandscapeRegistry.entries) {
			// Every entry's info is built just to compare ids, so the lookup is linear in the
			// registry; only the match is stored in the collection for next time.
			info = LandscapeRegistry.createLandscapeInfo("landscape", entry);
			if (info != null && id.equals(info.getId())) {
				LandscapeInfoCollection.geti().put(info);
				return info;
			}
		}
		return null;
	}
}
