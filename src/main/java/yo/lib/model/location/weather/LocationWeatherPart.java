package yo.lib.model.location.weather;

import rs.lib.event.Event;
import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController;
import rs.lib.util.ExceptionUtil;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * One kind of weather of a location ("current" or "forecast"): the request for the location it
 * resolves to, the answer from the cache (read again whenever the cache gets a new one), reloads
 * and the auto updater. onNewTask is dispatched when a weather task for this request starts.
 */
public abstract class LocationWeatherPart {
	public final EventDispatcher onNewTask = new EventDispatcher();

	protected final LocationWeather myOwner;
	private final String myRequestId;
	private WeatherRequest myRequest;
	private WeatherUpdater myAutoUpdater;
	private boolean myIsAutoUpdate;

	/**
	 * The cache dispatches on the thread that stored the answer. The work is posted to the
	 * location's thread, and dropped if the location has no thread controller.
	 */
	private final EventListener onCacheChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final WeatherCacheEntity entity = (WeatherCacheEntity) ((EventData) event).data;
			ThreadController controller = myOwner.getLocation().getThreadController();
			if (controller == null) return;
			controller.post(new Runnable() {
				@Override
				public void run() {
					// Checked after the post because the location may be disposed, or its request
					// cleared, before the runnable runs.
					if (myOwner.getLocation().isDisposed() || myRequest == null) return;
					// Skips answers for another location, request or provider. A null providerId
					// means the default provider. The station is not compared.
					if (!entity.getLocationId().equals(myRequest.locationId) || !entity.getRequestId().equals(myRequestId) || !ExceptionUtil.equal(entity.getProviderId(), myRequest.providerId)) return;
					reflect(entity);
					markDelta(myOwner.requestDelta());
					myOwner.apply();
				}
			});
		}
	};

	private final EventListener onManagerNewTask = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherRequest r = ((WeatherTask) ((TaskEvent) event).getTask()).getRequest();
			// Matches by location and request only, not by provider, unlike the cache filter.
			if (myRequest != null && r.locationId.equals(myRequest.locationId) && r.requestId.equals(myRequestId)) onNewTask.dispatch(event);
		}
	};

	protected LocationWeatherPart(LocationWeather owner, String requestId) {
		myOwner = owner;
		myRequestId = requestId;
		// Subscribes to the singletons; dispose() must remove these listeners or this part stays
		// referenced.
		WeatherManager.geti().getCache().onChange.add(onCacheChange);
		WeatherManager.geti().onNewTask.add(onManagerNewTask);
	}

	/**
	 * Reads the cached answer; null when there is none.
	 */
	protected abstract void reflect(WeatherCacheEntity entity);

	protected abstract void markDelta(LocationWeatherDelta delta);

	protected abstract String findProviderId(Location location);

	protected String findStationId(Location location) {
		return null;
	}

	void dispose() {
		WeatherManager.geti().getCache().onChange.remove(onCacheChange);
		WeatherManager.geti().onNewTask.remove(onManagerNewTask);
		if (myAutoUpdater != null) myAutoUpdater.dispose();
		myAutoUpdater = null;
	}

	/**
	 * Makes the request for the location's resolved id and reads its cached answer.
	 */
	void updateRequest() {
		Location location = myOwner.getLocation();
		String locationId = location.getResolvedId();
		// No request while the location has no resolved id; reflect(null) below then clears the
		// weather.
		myRequest = locationId == null ? null : createRequest(location, locationId);
		// The updater gets its own request object, separate from myRequest.
		if (myIsAutoUpdate && myRequest != null) getAutoUpdater().setRequest(createRequest(location, locationId));
		// create is false, so only reading the cache adds no entry.
		reflect(myRequest == null ? null : WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequestId, myRequest.providerId, false));
	}

	private WeatherRequest createRequest(Location location, String locationId) {
		WeatherRequest request = new WeatherRequest(locationId, myRequestId);
		request.providerId = findProviderId(location);
		request.stationId = findStationId(location);
		return request;
	}

	public WeatherUpdater getAutoUpdater() {
		if (myAutoUpdater == null) {
			myAutoUpdater = new WeatherUpdater(myOwner.getLocation());
			myAutoUpdater.name = myOwner.getLocation().name + "/" + myRequestId;
		}
		return myAutoUpdater;
	}

	/**
	 * Keeps the weather fresh through the auto updater (main thread).
	 */
	public void setAutoUpdate(boolean value) {
		myIsAutoUpdate = value;
		if (value && myRequest != null) getAutoUpdater().setRequest(createRequest(myOwner.getLocation(), myRequest.locationId));
		// Creates the updater even when switching off.
		getAutoUpdater().run(value);
	}

	/**
	 * True when the cache has no fresh answer for the location.
	 */
	public boolean needUpdate() {
		// False without a request.
		return myRequest != null && WeatherManager.geti().getCache().isExpired(myRequest.locationId, myRequestId, myRequest.providerId);
	}

	/**
	 * Starts a weather task for the location; null when the location has no id yet.
	 */
	public WeatherTask reload(boolean ignoreLocalCache) {
		if (myRequest == null) return null;
		// A fresh request each time, so ignoreLocalCache never sticks to myRequest.
		WeatherRequest request = createRequest(myOwner.getLocation(), myRequest.locationId);
		request.ignoreLocalCache = ignoreLocalCache;
		WeatherTask task = new WeatherTask(request);
		task.start();
		return task;
	}
}
