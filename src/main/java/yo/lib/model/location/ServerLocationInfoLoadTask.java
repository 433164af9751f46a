package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.LoadTask;
import rs.lib.task.Task;
import rs.lib.task.TaskFinishEvent;

/**
 * Loads a location's info from the server into LocationInfoCollection: a known info gets the new
 * server info (its listeners see a "server" delta), an unknown one is added. Known complete info
 * is not asked again unless the request forces it.
 */
public class ServerLocationInfoLoadTask extends Task {
	private final ServerLocationInfoRequest myRequest;
	private LoadTask myLoadTask;

	private final EventListener onLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myLoadTask.onFinishSignal.remove(this);
			// A cancelled load finishes nothing more here.
			if (myLoadTask.isCancelled()) return;
			if (myLoadTask.getError() != null) {
				errorFinish(myLoadTask.getError());
				return;
			}
			JSONObject node = myLoadTask.getJson().optJSONObject("location");
			ServerLocationInfo serverInfo = new ServerLocationInfo();
			if (node == null || !serverInfo.readJson(node)) {
				errorFinish(new RsError("parseError", "No location info for id=" + myRequest.locationId));
				return;
			}
			// Looked up by the id the server returned, not by the requested one.
			LocationInfo info = LocationInfoCollection.geti().get(serverInfo.getId());
			if (info == null) {
				LocationInfoCollection.geti().put(new LocationInfo(serverInfo));
			}
			else {
				// Updating in place keeps the existing info's listeners, which get the server
				// delta.
				info.setServerInfo(serverInfo);
			}
			done();
		}
	};

	public ServerLocationInfoLoadTask(ServerLocationInfoRequest request) {
		myRequest = request;
	}

	@Override
	protected void doStart() {
		LocationInfo info = LocationInfoCollection.geti().get(myRequest.locationId);
		if (!myRequest.isForceUpdate() && info != null && info.isComplete()) {
			// done() is posted, not called, so it runs after doStart returns.
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					done();
				}
			});
			return;
		}
		myLoadTask = new LoadTask(myRequest.getUrl());
		myLoadTask.onFinishSignal.add(onLoadFinish);
		myLoadTask.start();
	}

	@Override
	protected void doFinish(TaskFinishEvent event) {
		// When this task finishes early, e.g. on cancel, a load still running is stopped.
		if (myLoadTask != null && myLoadTask.isRunning()) myLoadTask.cancel();
	}
}
