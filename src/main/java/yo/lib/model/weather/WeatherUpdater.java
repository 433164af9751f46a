/*
 * Keeps one weather request refreshed. setRequest posts the request to the main thread. validate
 * then either waits, joins a running task for the same data, or starts a new WeatherTask, and arms
 * a Timeout that re-enters validate when the computed next update time comes. run(true) registers
 * the timer, a screen and connectivity receiver and an internet-lock listener, and run(false) or
 * dispose undoes them. Task results feed a retry counter kept per error source, which validate
 * turns into a growing delay whenever the cached entity holds an error.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.MainThread;

import java.util.Date;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.event.EventData;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.AppHost;
import rs.lib.network.InternetAccessLock;
import rs.lib.task.TaskFinishEvent;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.Timeout;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;

import rs.lib.time.Clock;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class WeatherUpdater {

	/**
	 * Retry delays in seconds, used when the cached error id is java.net.UnknownHostException.
	 */
	private static int[] LAN_RETRY_INTERVALS  = new int[]{1, 1,5,10,20,60,5*60};
	/**
	 * Server retry delays in seconds; setServerRetryIntervals can replace them per instance.
	 */
	private static int[] DEFAULT_SERVER_RETRY_INTERVALS = new int[]{5,10,60,5*60, 15*60, 30*60};
	/**
	 * Stays null until setRequest's posted runnable runs, and validate does nothing while it is
	 * null.
	 */
	private WeatherRequest myRequest;
	/**
	 * The task this updater started or joined; while it is non-null, validate starts nothing new.
	 */
	private WeatherTask myWeatherTask;
	/**
	 * Created on the first run(true), so the stop branch of run always finds it non-null, since it
	 * is only reached after a start.
	 */
	private Timeout myTimer;
	public String name;
	private EventListener tick = new EventListener () {
		@Override
		public void onEvent (Event event)
		{
			if (Log2.verbose) Log2.log("WeatherUpdater.tick(), name=" + name);
			validate();
		}
	};
	public boolean background = false;
	/**
	 * Holds the stack of the latest setRequest call so the infinite-loop report can show where the
	 * request came from.
	 */
	private Exception mySetRequestTrace;
	private long debugInitTime = 0;
	private long debugRequestsCount = 0;
	private String debugSevereLog = "";
	
	/**
	 * A cancelled task only triggers a revalidation and leaves the retry state alone. Otherwise
	 * the error id is mapped to a source. A success, or no-connection while detection is off,
	 * resets the count. A repeated source increments it and a new source restarts it at 1, so
	 * errors LAN, LAN, unknown give counts 1, 2, 1.
	 */
	private EventListener onWeatherTaskFinish = new EventListener() {
		@Override
		public void onEvent (Event e)
		{
			TaskFinishEvent event = (TaskFinishEvent)e;
			WeatherTask task = (WeatherTask)event.getTask();
			if (Thread.currentThread() != AppHost.getInstance().mainThreadController.getThread()) throw new RuntimeException("not in main thread, task.name=" + task.getName());
			
			// Detaching and clearing myWeatherTask lets the following validate start a fresh task.
			task.onFinishSignal.remove(this);
			myWeatherTask = null;
			if (task.isCancelled()) {
				validate();
			}
			else {
				RsError error = task.getError();
				String errorId = null;
				if (error != null) {
					errorId = error.getId();
					Log2.log("errorId=" + errorId);
				}
				int errorSource = findErrorSource(errorId);
				if (errorSource == ERROR_SOURCE_NO ||  (errorSource == ERROR_SOURCE_NO_CONNECTION && !myIsConnectionDetectionSupported)) {
					myRetryCount = 0;
				}
				else {
					if (myLastErrorSource != errorSource) {
						myRetryCount = 0;
					}	
					myRetryCount++;						
				}
				myLastErrorSource = errorSource;
				// A no-connection error does not revalidate; the connectivity broadcast later
				// resets the count and calls validate.
				if (errorSource != ERROR_SOURCE_NO_CONNECTION) {
					validate();
				}
			}
		}
	};
	
	/**
	 * Error source codes: NO means no error id, UNKNOWN covers any id that is not matched.
	 */
	private static int ERROR_SOURCE_NO = -1;
	private static int ERROR_SOURCE_UNKNOWN = 0;
	private static int ERROR_SOURCE_LAN = 1;
	private static int ERROR_SOURCE_NO_CONNECTION = 2;
	/**
	 * Within a 5-second window, validate may run 10 more times after the call that opened the
	 * window; the next call reaches zero and throws when Log2.debug is set.
	 */
	private static int INFINITE_LOOP_CHECK_COUNT = 10;
	private static int INFINITE_LOOP_CHECK_SECONDS = 5;
	private boolean myIsRunning = false;
	private int myLastErrorSource = ERROR_SOURCE_NO;
	private int myRetryCount = 0;
	private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
	private Location myLocation;
	/**
	 * Screen-on triggers a revalidation, and connectivity changes go through onConnectivityAction.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context c, Intent intent) {
	    	String action = intent.getAction();

	    	if (action.equals(Intent.ACTION_SCREEN_ON)) {
	    		if (Log2.verbose) Log2.log("WeatherUpdater, onScreenOn()");
	    		validate();
	    	}
	    	else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	    		onConnectivityAction(c);
	    	}
	    }
	};
		
	/**
	 * Forced to true when connection detection is off, so connectivity transitions are then never
	 * detected.
	 */
	private boolean myIsConnected = false;
	private boolean myIsConnectionDetectionSupported = true;
	private EventListener onInternetAccessLockChange = new EventListener() {
		
		@Override
		public void onEvent(Event e)
		{
			validate();
		}

	};
	private boolean myIgnoreTransientLocations = false;
	private long myInfiniteLoopCheckStart;
	private int myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
	public static int[] LONG_CURRENT_RETRY_INTERVALS = new int[] {300, 600, 900, 1800};
	public static int[] LONG_FORECAST_RETRY_INTERVALS = new int[] {600, 1200, 2400};
	/**
	 * Reacts only to deltas flagged transientLocation, and posts validate because validate throws
	 * off the main thread.
	 */
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			LocationDelta d = (LocationDelta)((EventData)e).data;
			if (!d.transientLocation) return;
			AppHost.getInstance().mainThreadController.post(new Runnable() {
				
				@Override
				public void run() {
					validate();
				}
			});
		}
	};

	private ThreadController myThreadController;
	
	/**
	 * Throws unless the constructing thread has a ThreadController.
	 */
	public WeatherUpdater (Location location)
	{
		myThreadController = ThreadControllers.current();
		if (myThreadController == null) throw new RuntimeException("threadController is null");
		
		debugInitTime = System.currentTimeMillis();
		
		myLocation = location;
	}

	@MainThread
	public void dispose ()
	{
		run(false);

		// The listener is only attached while the flag is on, so it is removed under the same
		// condition.
		if (myIgnoreTransientLocations) myLocation.onChange.remove(onLocationChange);
		
		myLocation = null;
		myThreadController = null;
		if (Log2.verbose) Log2.log("WeatherUpdater.dispose(), name=" + name);
		if (Thread.currentThread() != AppHost.getInstance().mainThreadController.getThread()) throw new RuntimeException("not a main thread");
	}
	
	/**
	 * Starts or stops the timer, the broadcast receiver and the internet access lock listener.
	 */
	public void run (boolean b)
	{
		if (Log2.verbose) Log2.log("WeatherUpdater.validate(), run(), b=" + (b ? "true" : "false") + ", name=" + name);
		Context context = AppHost.getInstance().getContext();
		if (Thread.currentThread() != AppHost.getInstance().mainThreadController.getThread()) throw new RuntimeException("not a main thread");

		// Repeated calls with the same value do nothing, which keeps registration and
		// unregistration paired.
		if (myIsRunning == b) return;
		myIsRunning = b;
		if (!myIsRunning) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			context.unregisterReceiver(myBroadcastReceiver);
			InternetAccessLock.onChange.remove(onInternetAccessLockChange);
		}
		else {
			if (myTimer == null) {
				myTimer = new Timeout(1000);
				myTimer.name = "WeatherUpdater/" + name;
			}
			
			myTimer.onTick.add(tick);
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			context.registerReceiver(myBroadcastReceiver, intentFilter);
			// Snapshots connectivity so onConnectivityAction can compare against it on the next
			// broadcast.
			myIsConnected = AppHost.getInstance().isNetworkConnected();
			
			if (!myIsConnectionDetectionSupported) myIsConnected = true;
			
			InternetAccessLock.onChange.add(onInternetAccessLockChange);
			validate();
		}
	}
	
	private void validate ()
	{
		// in debug mode, too many calls within a short period are reported as an infinite loop
		long now = System.currentTimeMillis();
		// Opening a new window refills the counter without decrementing it.
		if (now - myInfiniteLoopCheckStart >INFINITE_LOOP_CHECK_SECONDS*1000) {
			myInfiniteLoopCheckStart = now;
			myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
		}
		else {
			myInfiniteLoopCounter--;
			if (Log2.debug && myInfiniteLoopCounter == 0) throw new RuntimeException("Infinite loop, myRequest...\n" + myRequest + ", mySetRequestTrace...\n" + mySetRequestTrace + ", log...\n" + Log2.capturedLog);
		}
		
		if (Thread.currentThread() != AppHost.getInstance().mainThreadController.getThread()) throw new RuntimeException("not a main thread");
		if (Log2.verbose) Log2.log("WeatherUpdater.validate(), name=" + name + ", running=" + (myIsRunning ? "true" : "false") + ", name=" + name + ", myWeatherTask=" + myWeatherTask);
		
		if (!myIsRunning) {
			if (Log2.verbose) Log2.log("skip a");
			return;
		}
		
		// Waits out a transient location; onLocationChange calls validate again when it changes.
		if (myIgnoreTransientLocations && myLocation.isTransient()) {
			Log2.log("WeatherUpdate.validate() skipped because location is transient, myRequest...\n" + myRequest);
			return;
		}
		
		// onInternetAccessLockChange calls validate again when the lock changes.
		if (InternetAccessLock.isLocked()) return;
				
		if (myRequest == null) {
			if (Log2.verbose) Log2.log("skip c");
			return;
		}

		// A pending tick is cancelled here; every path below either returns with a task in flight,
		// sends a request, or re-arms the timer.
		myTimer.stop();
		Date nextUpdateTime = null;
		
		if (myWeatherTask != null) {
			if (Log2.verbose) Log2.log("skip d");
			return;
		}

		final String locationId = myRequest.locationId;
		final String dataType = myRequest.requestId;
		final String dataProviderId = myRequest.providerId;

		// join an already running task for the same location and request
		WeatherTask task = WeatherManager.geti().findWeatherTask(locationId, dataType);
		if (task != null){
			task.onFinishSignal.add(onWeatherTaskFinish);
			myWeatherTask = task;
			if (Log2.verbose) Log2.log("skip e");
			return;
		}

		WeatherCacheEntity node = WeatherManager.geti().getCache().getEntity(locationId, dataType, dataProviderId, false);
		// A missing entity or download time leaves nextUpdateTime null, which sends a request at
		// once.
		if (node != null && node.getDownloadTime() != null) {
			long fixedUpdateDelaySec = node.getExpireAgeSec();
			String dataSource = node.getProviderId();
			String nodeStationId = node.getStationId();
			// Cached data from another provider or station is treated as absent and fetched again
			// now.
			if (!ExceptionUtil.equal(dataSource, myRequest.providerId) || !ExceptionUtil.equal(nodeStationId, myRequest.stationId)) {
				sendRequest();
				return;
			}
			Date lastUpdateTime = node.getDownloadTimeAsDate();
			// A missing download time counts as now, so the full delay runs from this moment.
			if (lastUpdateTime == null) {
				lastUpdateTime = Clock.now();
				Log2.severe("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
				log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
			}			
			RsError error = node.getError();
			if (error != null){
				Log2.log("WeatherUpdater, locationId=" + locationId + ", requestId=" + dataType + ", node.error...\n" + error);
				int errorSource = findErrorSource(error.getId());
				if (myLastErrorSource != errorSource) {
					myRetryCount = 0;
					myLastErrorSource  = errorSource;
				}
				// the retry delay grows with the retry count, capped at the last interval
				int[] retryIntervals = myServerRetryIntervals;
				if (errorSource == ERROR_SOURCE_LAN) retryIntervals = LAN_RETRY_INTERVALS;
				long currentUpdateDelaySec = 0;
				if (myRetryCount == 0) {
					currentUpdateDelaySec = retryIntervals[0];	
				}
				else {
					int i = myRetryCount - 1;
					if (i > retryIntervals.length - 1) i = retryIntervals.length - 1;
					currentUpdateDelaySec = retryIntervals[i];
				}
				Log2.log("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + currentUpdateDelaySec + ", name=" + name);
				nextUpdateTime = Clock.copy(lastUpdateTime);
				nextUpdateTime.setTime(nextUpdateTime.getTime() + currentUpdateDelaySec*1000);
			}
			else{
				// Without an error, the delay comes from the entity's expire age and is added to
				// its download time.
				long currentUpdateDelaySec = WeatherCacheEntity.getUpdateDelaySec(fixedUpdateDelaySec);
				nextUpdateTime = Clock.copy(lastUpdateTime);
				nextUpdateTime.setTime(nextUpdateTime.getTime() + currentUpdateDelaySec*1000);
			}	
		}		

		if (nextUpdateTime == null) {
			if (Log2.verbose) Log2.log("WeatherUpdater.validate(), nextUpdateTime is null");
			sendRequest();
			return;
		}
		long delay = nextUpdateTime.getTime() - Clock.now().getTime();
		// An update time already reached or passed sends the request immediately.
		if (delay <= 0) {
			sendRequest();
			return;
		}
		
		// Otherwise the timer fires after the remaining milliseconds and its tick re-enters
		// validate.
		myTimer.setDelay(delay);
		myTimer.start();
	}
	
	private void sendRequest ()
	{
		if (Log2.verbose) Log2.log("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
		log("sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);

		debugRequestsCount++;
		// These flags are written onto the shared request object before the task copies it in.
		myRequest.background = background;
		myRequest.ignoreLocalCache = true;
		
		WeatherTask task = new WeatherTask(myRequest);
		task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
		myWeatherTask = task;
		// The finish listener is attached before start() so that onWeatherTaskFinish can clear
		// myWeatherTask.
		task.onFinishSignal.add(onWeatherTaskFinish);
		
		try {
			task.start();
		}
		catch (OutOfMemoryError e) {
			double lifeTime = (double)(System.currentTimeMillis() - debugInitTime)/(60*60*1000);
			throw new RuntimeException("Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + lifeTime + " hours\ncaused by " + ExceptionUtil.stackTraceToString(e));
		}
		
	}

	private int findErrorSource (String errorId)
	{
		int res = ERROR_SOURCE_UNKNOWN;
		// Null means success, known ids map to LAN or no-connection, and anything else is unknown.
		if (errorId == null) return ERROR_SOURCE_NO;
		if (ExceptionUtil.equal(errorId, "java.net.UnknownHostException")) res = ERROR_SOURCE_LAN;
		else if (ExceptionUtil.equal(errorId, "noConnection")) res = ERROR_SOURCE_NO_CONNECTION;
		
		return res;
	}
	
	private void log (String s) {
	}
	
	public void setRequest (final WeatherRequest request)
	{
		mySetRequestTrace = new Exception();
		// The update runs on the main thread, where validate must run. A new location, provider or
		// station resets the retry count and the loop-check window, while the same identifiers
		// keep the count.
		AppHost.getInstance().mainThreadController.post(new Runnable() {
			
			@Override
			public void run () {
				if (myRequest == null || 
					!ExceptionUtil.equal(myRequest.locationId, request.locationId) ||
					!ExceptionUtil.equal(myRequest.providerId, request.providerId) ||
					!ExceptionUtil.equal(myRequest.stationId, request.stationId)
					) {
						myRetryCount = 0;
						myInfiniteLoopCheckStart = System.currentTimeMillis();
						myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
				}
				myRequest = request;
				validate();
			}
		});

	}

	/**
	 * The array is stored as given, and validate reads index 0, so it must not be empty.
	 */
	public void setServerRetryIntervals (int[] intervalData)
	{
		myServerRetryIntervals = intervalData;
	}

		
	private void onConnectivityAction (Context context) {
		
		// Without detection, every connectivity broadcast resets the count and revalidates.
		if (!myIsConnectionDetectionSupported) {
			myRetryCount = 0;
			validate();
			return;
		}
		 
		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean connected = activeNetwork != null && activeNetwork.isConnected();
		// Only real transitions act; becoming connected also resets the retry count.
		if (myIsConnected != connected) {
			if (Log2.verbose) Log2.log("WeatherUpdater.onConnectivityAction(), connected=" + (connected ? "true" : "false") + ", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));
			myIsConnected = connected;
			if (connected) myRetryCount = 0;
			validate();
		}
	}
	
	/**
	 * Does not revalidate; the new connection state is used from the next validate on.
	 */
	public void setConnectionDetectionSupported (boolean value)
	{
		if (myIsConnectionDetectionSupported == value) return;
		myIsConnectionDetectionSupported = value;
		if (myIsConnectionDetectionSupported)
			myIsConnected = AppHost.getInstance().isNetworkConnected();
		else
			myIsConnected = true;
	}

	/**
	 * Uses myLocation, so it must be called before dispose clears it.
	 */
	public void setIgnoreTransientLocations (boolean value)
	{
		if (myIgnoreTransientLocations == value) return;
		myIgnoreTransientLocations = value;
		
		if (!myIgnoreTransientLocations) myLocation.onChange.remove(onLocationChange);
		else myLocation.onChange.add(onLocationChange);
	}
}
