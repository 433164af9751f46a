/*
 * Runs one WeatherRequest. doStart registers the task with WeatherManager, then takes one of three
 * paths: a fresh cached answer finishes at once, no network stores an error and fails, otherwise a
 * LoadTask fetches the request URL and its finish listener stores the JSON or the error in the
 * cache, whose onChange lets LocationWeatherPart read the new answer. doFinish cancels a load
 * still running and unregisters the task.
 */
package yo.lib.model.weather;

import org.json.JSONObject;

import rs.lib.AppHost;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.LoadTask;
import rs.lib.task.Task;
import rs.lib.task.TaskFinishEvent;
import yo.lib.model.weather.cache.WeatherCache;

/**
 * Gets the answer for a request: from the cache while it is fresh (unless the request ignores the
 * cache), else from the server. The answer, or the error, is stored in the cache.
 */
public class WeatherTask extends Task {
	/**
	 * 1800 s, used when the answer gives no "expireAgeSec".
	 */
	private static final long DEFAULT_EXPIRE_AGE_SEC = 30 * 60;

	private final WeatherRequest myRequest;
	private LoadTask myLoadTask;

	private final EventListener onLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The listener removes itself so each load is handled once.
			myLoadTask.onFinishSignal.remove(this);
			// A cancelled load stores nothing in the cache.
			if (myLoadTask.isCancelled()) return;
			RsError error = myLoadTask.getError();
			JSONObject json = myLoadTask.getJson();
			WeatherCache cache = WeatherManager.geti().getCache();
			if (error != null) {
				cache.putError(myRequest.locationId, myRequest.requestId, myRequest.providerId, myRequest.stationId, error);
				errorFinish(error);
				return;
			}
			// E.g. "expireAgeSec": 600 keeps the answer fresh for ten minutes.
			long expireAgeSec = json.optLong("expireAgeSec", DEFAULT_EXPIRE_AGE_SEC);
			cache.putResult(myRequest.locationId, myRequest.requestId, myRequest.providerId, myRequest.stationId, json, expireAgeSec);
			done();
		}
	};

	public WeatherTask(WeatherRequest request) {
		myRequest = request;
		myName = "WeatherTask, " + request;
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	/**
	 * The server ask, null when the answer came from the cache.
	 */
	public LoadTask getLoadTask() {
		return myLoadTask;
	}

	@Override
	protected void doStart() {
		WeatherManager.geti().onTaskStart(this);
		WeatherCache cache = WeatherManager.geti().getCache();
		if (!myRequest.ignoreLocalCache && !cache.isExpired(myRequest.locationId, myRequest.requestId, myRequest.providerId)) {
			// done() is posted, so the task finishes after doStart has returned.
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					done();
				}
			});
			return;
		}
		if (!AppHost.getInstance().isNetworkConnected()) {
			final RsError error = new RsError("noConnection", "No internet connection");
			// Stored before the posted finish, so cache listeners see the error before the task
			// ends.
			cache.putError(myRequest.locationId, myRequest.requestId, myRequest.providerId, myRequest.stationId, error);
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					errorFinish(error);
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
		// Covers a task finished or cancelled while its load is still running.
		if (myLoadTask != null && myLoadTask.isRunning()) myLoadTask.cancel();
		WeatherManager.geti().onTaskFinish(this);
	}
}
