/*
 * Tracks one user-selected location, whose id may be the "#home" alias, and resolves it through
 * the LocationManager to a concrete LocationInfo. It listens to that info, to geo-location info,
 * to its LocationWeather and, only for home, to manager changes. Every change is gathered into one
 * pending LocationDelta, which requestDelta creates and apply dispatches on onChange and then
 * clears. A Location must be built on a thread that has a current ThreadController, and info
 * changes are posted back to that thread. After dispose, the fields that hold weather, the manager
 * and the thread controller are null, so methods that use them must not be called.
 */
package yo.lib.model.location;

import java.util.Date;

import rs.lib.Log;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.EventData;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.json.LoadTask;
import rs.lib.time.Clock;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskFinishEvent;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.Timeout;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;

public final class Location {
	public static String ID_HOME = "#home";

	public static String ID_GEO_LOCATION = "#geoLocation";
	
	/**
	 * 30 minutes, which is 1,800,000 ms. A geo-location id younger than this counts as transient.
	 */
	public static long TRANSIENT_TIMEOUT_MS = 30 * 60 * 1000;

	public LocationWeather weather;
	public EventDispatcher onChange;
	public String name;

	private String myId;
	private String myResolvedId;
	private LocationManager myManager;
	private ThreadController myThreadController;
	private LocationDelta myDelta;
	private LocationInfo myResolvedInfo;
	private SunMoonStateComputer mySunMoonStateComputer;
	private boolean myIsDisposed;
	private Timeout myTransientTimeout;
	private boolean myIsTransient = false;
	private boolean myIsListeningHomeChange = false;

	/**
	 * Throws when the current thread has no ThreadController, but the geo-info listener has
	 * already been registered by then. The timeout's delay is replaced with the actual remaining
	 * time in updateTransient before it is started.
	 */
	public Location (LocationManager manager, String name) {
		myManager = manager;
		this.name = name;
		myManager.getGeoLocationInfo().onChange.add(onGeoLocationInfoChange);
		myThreadController = ThreadControllers.current();
 		if (myThreadController == null) {
			throw new RuntimeException("threadController is null");
		}
		weather = new LocationWeather(this);
		weather.current.onNewTask.add(onCurrentTaskLaunch);
		onChange = new EventDispatcher();
		myTransientTimeout = new Timeout(TRANSIENT_TIMEOUT_MS, 1);
		myTransientTimeout.onTick.add(onTransientTimeout);
	}

	/**
	 * The disposed flag is set first, so runnables already posted to the thread see it and return
	 * without acting. Clearing myThreadController makes isDisposed true and stops listeners that
	 * check it.
	 */
	public void dispose () {
		myIsDisposed = true;
		if (myResolvedInfo != null) {
			myResolvedInfo.onChange.remove(onResolvedInfoChange);
			weather.onChange.remove(onWeatherChange);
		}
		weather.onChange.remove(onWeatherChange);
		weather.current.onNewTask.remove(onCurrentTaskLaunch);
		weather.dispose();
		weather = null;
		myTransientTimeout.stop();
		myTransientTimeout.onTick.remove(onTransientTimeout);
		myTransientTimeout = null;

		myManager.getGeoLocationInfo().onChange.remove(onGeoLocationInfoChange);
		if (myIsListeningHomeChange) myManager.onChange.remove(onLocationManagerChange);
		myManager = null;
		myThreadController = null;
	}

	/**
	 * Setting the same id again does nothing. A missing or incomplete LocationInfo leaves all
	 * previous state untouched and only logs. Otherwise the location rebinds its listeners,
	 * updates home tracking and the transient flag, switches the weather, and dispatches a delta
	 * marked all and switched.
	 */
	public void setId (String id) {
		if (id == null) throw new RuntimeException("locationId is null");
		if (ExceptionUtil.equal(myId, id)) return;
		
		String resolvedId = resolveId(id);
		LocationInfo resolvedInfo = LocationInfoCollection.geti().get(resolvedId);
		if (resolvedInfo == null) {
			Log.warning("Location.setId(), info missing for id=" + resolvedId + ", skipped");
			return;
		}

		if (!resolvedInfo.isComplete()) {
			Log.warning("Location.setId(), info is incomplete, id=" + resolvedId + ", skipped");
			return;
		}

		// The old info and weather listeners are removed before new ones are added, so a repeated
		// switch never leaves a listener registered twice.
		if (myResolvedInfo != null) {
			myResolvedInfo.onChange.remove(onResolvedInfoChange);
			weather.onChange.remove(onWeatherChange);
		}

		myId = id;
		myResolvedId = resolvedId;
		if (myResolvedId == null) throw new RuntimeException("resolvedId is null");

		myResolvedInfo = resolvedInfo;

		updateHomeChangeListener();

		updateTransient();
		weather.onLocationSwitch();
		weather.apply();
		// The weather listener is attached only after weather.apply(), so whatever that call
		// dispatches does not reach onWeatherChange. The all flag set below already covers the
		// switch.
		weather.onChange.add(onWeatherChange);

		myResolvedInfo.onChange.add(onResolvedInfoChange);
		myDelta = requestDelta();
		myDelta.all = true;
		myDelta.switched = true;
		apply();
	}
	
	/**
	 * A location is transient only when geo-location is active and its id timestamp is younger
	 * than TRANSIENT_TIMEOUT_MS. For example, an age of 10 minutes leaves 1,200,000 ms, and the
	 * timer is armed to fire then. The delta flag is set only when the transient state actually
	 * flips.
	 */
	private void updateTransient () {
		boolean isTransient = false;
		long remainingMs = -1;
		if (isGeoLocation()) {
			Date locationIdTimestamp = getGeoLocationInfo().getLocationIdTimestamp();
			Date currentTimestamp = Clock.now();
			if (locationIdTimestamp != null) {
				long locationIdAge = currentTimestamp.getTime() - locationIdTimestamp.getTime();
				Log.debug("locationIdTimestamp=" + locationIdTimestamp);
				Log.debug("locationIdAgeMs=" + ((float)locationIdAge/(60 * 1000)) + " min");
				remainingMs = TRANSIENT_TIMEOUT_MS - locationIdAge;
				isTransient = remainingMs > 0;
				Log.debug("isTransient=" + isTransient);
			}
		}
		
		if (myIsTransient != isTransient) {
			myIsTransient = isTransient;
			if (isTransient) {
				if (remainingMs <= 0) throw new RuntimeException("transientExpiredMs=" + remainingMs);
				myTransientTimeout.setDelay(remainingMs);
				myTransientTimeout.reset();
				myTransientTimeout.start();
			}
			
			requestDelta().transientLocation = true;
		}
	}

	public String getId () {
		return myId;
	}

	public String getResolvedId () {
		return myResolvedId;
	}

	/**
	 * The event may arrive on any thread, so handling is posted to this location's thread and
	 * skipped if the location has been disposed by the time it runs.
	 */
	private EventListener onResolvedInfoChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			final LocationInfoDelta delta = (LocationInfoDelta)((EventData)event).data;
			if (myThreadController == null) return;
			myThreadController.post(new Runnable() {
				@Override
				public void run () {
					if (myIsDisposed) return;
					onLocationInfoChange(delta);
				}
			});

		}
	};

	/**
	 * The id is re-resolved and the info listener rebound right away on the dispatching thread.
	 * Only the change handling is posted. When the new id has no info, myResolvedInfo becomes null
	 * and nothing is posted.
	 */
	private EventListener onGeoLocationInfoChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			myResolvedId = resolveId(myId);
			LocationInfo resolvedInfo = LocationInfoCollection.geti().get(myResolvedId);
			if (myResolvedInfo != null) myResolvedInfo.onChange.remove(onResolvedInfoChange);
			myResolvedInfo = resolvedInfo;
			if (myResolvedInfo != null) myResolvedInfo.onChange.add(onResolvedInfoChange);

			if (resolvedInfo == null) return;

			final LocationInfoDelta delta = (LocationInfoDelta)((EventData)event).data;
			if (myThreadController == null) return;
			myThreadController.post(new Runnable() {
				@Override
				public void run () {
					if (myIsDisposed) return;
					onLocationInfoChange(delta);
				}
			});
		}
	};

	/**
	 * If a weather delta is already pending, it is replaced by one marked all rather than merged,
	 * so no partial change is lost. The result is dispatched at once.
	 */
	private EventListener onWeatherChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			LocationWeatherDelta weatherDelta = (LocationWeatherDelta)((EventData)event).data;
			LocationDelta d = requestDelta();
			if (d.weather != null) {
				weatherDelta = new LocationWeatherDelta();
				weatherDelta.all = true;
			}
			d.weather = weatherDelta;
			apply();
		}
	};

	/**
	 * Attaches a finish listener to each new current-weather task, but only while the resolved id
	 * has info.
	 */
	private EventListener onCurrentTaskLaunch = new EventListener() {
		@Override
		public void onEvent (Event event) {
			TaskEvent taskEvent = (TaskEvent)event;
			LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
			if (info == null) return;
			WeatherTask task = (WeatherTask)taskEvent.getTask();
			task.onFinishSignal.add(onMetarTaskFinish);
		}
	};

	/**
	 * The listener removes itself first, so it fires once per task. Results for a different id are
	 * ignored, which happens when the location switched while the task ran.
	 */
	private EventListener onMetarTaskFinish = new EventListener() {
		@Override
		public void onEvent (Event event) {
			WeatherTask task = (WeatherTask)((TaskFinishEvent)event).getTask();
			task.onFinishSignal.remove(onMetarTaskFinish);

			if (!task.getRequest().locationId.equals(myResolvedId)) return;

			handleMetarInfoInMainThread(task);
		}
	};

	/**
	 * Reacts only to changes flagged home or all, and defers the work. Nothing happens if the
	 * resolved id is unchanged. Throws if the new home id has no info.
	 */
	private EventListener onLocationManagerChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			LocationManagerDelta delta = (LocationManagerDelta)((EventData)event).data;
			if (!delta.all && !delta.home) return;
			if (myThreadController == null) {
				Log.trace();
				return;
			}
			myThreadController.postDeferred(new Runnable() {
				@Override
				public void run() {
					if (myThreadController == null) return;

					String resolvedId = Location.this.resolveId(myId);
					if (ExceptionUtil.equal(myResolvedId, resolvedId)) return;
					if (myResolvedId != null) {
						LocationInfo oldInfo = LocationInfoCollection.geti().get(myResolvedId);
						if (oldInfo != null) oldInfo.onChange.remove(onResolvedInfoChange);
					}
					LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
					myResolvedId = resolvedId;

					if (info == null) throw new RuntimeException("info is null, id=" + myId + ", resolvedId=" + resolvedId);

					info.onChange.add(onResolvedInfoChange);
					myResolvedInfo = info;

					weather.onLocationSwitch();
					weather.apply();
					myDelta = requestDelta();
					myDelta.home = true;
					myDelta.all = true;
					apply();
				}
			});
		}
	};


	private final EventListener onTransientTimeout = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateTransient();
			apply();
		}
	};

	/**
	 * The weather listener is detached while the weather absorbs the change, so its delta is taken
	 * directly into this location's delta and dispatched once, together with the info flag.
	 */
	private void onLocationInfoChange (LocationInfoDelta delta) {
		updateTransient();
		requestDelta().info = delta != null;
		weather.onChange.remove(onWeatherChange);
		weather.onLocationInfoChange(delta);
		requestDelta().info = true;
		requestDelta().weather = weather.getDelta();
		weather.apply();
		weather.onChange.add(onWeatherChange);
		if (getInfo() == null) throw new RuntimeException("LocationInfo is null");
		apply();
	}

	/**
	 * Created lazily, so changes from several steps pile into one delta until apply runs.
	 */
	public LocationDelta requestDelta () {
		if (myDelta == null) myDelta = new LocationDelta();
		return myDelta;
	}

	// Reloads the server location info when the digest in the weather response differs from the known one
	private static void handleMetarInfoInMainThread (WeatherTask task) {
		WeatherRequest request = task.getRequest();
		if (task.getError() != null || task.isCancelled()) return;
		LoadTask loadTask = task.getLoadTask();
		if (loadTask == null) return;
		String digest = JsonUtil.getString(JsonUtil.getObject(loadTask.getJson(), "location/digest"), "value");
		if (digest == null || digest.equals("")) return;
		String locationId = request.locationId;
		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
		ServerLocationInfo serverInfo = locationInfo.getServerInfo();
		if (serverInfo == null) {
			throw new RuntimeException("serverInfo is null");
		}

		boolean invalidate = !serverInfo.getDigest().equals(digest);

		if (invalidate) {
			ServerLocationInfoRequest serverRequest = new ServerLocationInfoRequest(locationId);
			serverRequest.setForceUpdate(true);
			new ServerLocationInfoLoadTask(serverRequest).start();
		}
	}

	/**
	 * myDelta is cleared before dispatching, so a listener that calls requestDelta during the
	 * dispatch starts a fresh delta instead of changing the one being delivered.
	 */
	public void apply () {
		if (myDelta != null) {
			EventData eventData = new EventData("change", myDelta);
			myDelta = null;
			onChange.dispatch(eventData);
		}
	}

	/**
	 * Subscribes to manager changes only while the id is "#home". The flag keeps add and remove
	 * from running twice in a row.
	 */
	private void updateHomeChangeListener () {
		boolean isHome = ID_HOME.equals(myId);
		if (isHome && myManager == null) {
			Log.error("myManager is null");
			return;
		}
		if (myIsListeningHomeChange == isHome) return;
		myIsListeningHomeChange = isHome;
		if (isHome) {
			myManager.onChange.add(onLocationManagerChange);
		} else {
			myManager.onChange.remove(onLocationManagerChange);
		}
	}

	public LocationInfo getInfo () {
		return LocationInfoCollection.geti().get(myResolvedId);
	}

	public ThreadController getThreadController () {
		return myThreadController;
	}

	public boolean isDisposed () {
		return myThreadController == null;
	}

	/**
	 * Maps "#home" to the manager's home id, or to a fixed default id when none is available.
	 * Every result then goes through LocationUtil.normalizeId.
	 */
	public String resolveId (String id) {
		if (id == null) return null;

		if (ID_HOME.equals(id)) {
			if (myManager != null) {
				id = myManager.resolveHomeId();
			} else {
				Log.warning("myManager missing, default id returned");
			}
			// fallback to a default location id
			if (id == null) id = "5128581";
		}

		return LocationUtil.normalizeId(id);
	}

	public boolean isHome () {
		return ExceptionUtil.equal(ID_HOME, myId);
	}

	/**
	 * True only for the home alias with geo-location enabled in the manager.
	 */
	public boolean isGeoLocation () {
		return ExceptionUtil.equal(ID_HOME, myId) && myManager.isGeoLocationEnabled();
	}

	public GeoLocationInfo getGeoLocationInfo () {
		return myManager.getGeoLocationInfo();
	}

	public String getCurrentProviderId () {
		return myManager.getCurrentProviderId(getId());
	}

	public String getForecastProviderId () {
		return myManager.getForecastProviderId(getId());
	}

	/**
	 * Prefers the geo-location season when geo is active and supplies one, and otherwise uses the
	 * resolved info's season.
	 */
	public String getSeasonId () {
		if( isGeoLocation() ) {
			String geoSeasonId = getGeoLocationInfo().getSeasonId();
			if( geoSeasonId != null ) return geoSeasonId;
		}
		return getInfo().getSeasonId();
	}

	/**
	 * Night means the sun elevation is below 0 at the resolved position. The shared computer's
	 * date is overwritten on each call, so overlapping calls interfere with each other.
	 */
	public boolean isNightAtGmt (Date gmtDate) {
		SunMoonStateComputer computer = requestSunMoonStateComputer();
		computer.setDate(gmtDate);
		return computer.getState(myResolvedInfo.getEarthPosition()).sunElevation < 0;
	}

	public SunMoonStateComputer requestSunMoonStateComputer () {
		if (mySunMoonStateComputer == null) {
			mySunMoonStateComputer = new SunMoonStateComputer();
		}
		return mySunMoonStateComputer;
	}

	public LocationManager getManager () {
		return myManager;
	}

	public boolean isTransient () {
		return myIsTransient;
	}
	
}
