/*
 * Runs the app's main screen: onCreateView builds an AppController on the root layout and hooks
 * listeners into options, location, the HUD and the alarm overlay, and the lifecycle callbacks
 * start, stop, pause and resume that controller until onDestroy unhooks and disposes it. Most
 * startup work waits for the controller's onAppReady event, which calls startApp. Activity
 * results, permission results, alarm intents and new-intent input that arrive earlier are parked
 * in pending fields and replayed later. Scene work is posted to the controller's glThread while
 * views, dialogs and window flags stay on the main thread. Launched screens report back through
 * handleActivityResult, keyed by request code.
 */
package yo.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.batch.android.FailReason;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.google.android.gms.analytics.HitBuilders.AppViewBuilder;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.AppHost;
import rs.lib.LibFlags;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventData;
import rs.lib.event.EventListener;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.locale.Strings;
import rs.lib.task.ManualTask;
import rs.lib.time.Clock;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormatter;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.ImageUtil;
import rs.lib.util.IntentUtil;
import rs.lib.util.Timeout;

import yo.app.MainMenu;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.YoApp;
import yo.app.activity.guide.GuideController;
import yo.app.activity.guide.GuideTask;
import yo.app.activity.guide.SkyEraserGuide;
import yo.app.alarm.AlarmProgram;
import yo.app.alarm.SoundAlarmProgram;
import yo.app.location.LocationController;
import yo.app.view.HudView;
import yo.app.view.StartupTask;
import yo.app.view.hud.AlarmOverlay;
import yo.app.hud.DrawerPanel;
import yo.host.Host;
import yo.host.model.GeoLocationMonitor;
import yo.host.model.HostModel;
import yo.host.model.HostState;
import yo.host.model.StoreConfig;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;
import yo.host.model.options.SkyEraserParams;
import yo.host.model.options.SoundPrefs;
import yo.host.ui.HostUiController;
import yo.host.ui.UpgradePrompt;
import yo.host.ui.alarm.RingtonePickerActivity;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.organizer.OrganizerController;
import yo.host.ui.widget.WidgetPinner;
import yo.lib.landscape.LandscapeRegistry;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.radar.RadarActivity;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class MainFragment extends BaseFragment {
    /**
     * Static, so the switch is shared by every instance; when true, lifecycle and intent steps are
     * written to Log2.
     */
    public static boolean debugLog = false;
    public static LandscapePromo americanaPromo = new LandscapePromo("com.yowindow.americana", 356, R.drawable.americana_preview_640);
    /**
     * Static, so it outlives a recreated fragment: once showPlayServicesError has shown its
     * dialog, later errors in the same process are not shown again.
     */
    private static boolean playServicesErrorShown = false;
    /**
     * Added to the controller's onFirstFrame in onCreateView, so the splash view stays up until
     * the scene has drawn its first frame.
     */
    private EventListener splashHideListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            hideSplash();
        }
    };
    
    /**
     * Created in onCreateView and set to null in onDestroy; most methods dereference it without a
     * check, so they may only run between those two points.
     */
    protected AppController hostController;
    /**
     * Fires on the controller's onAppReady event and hands over to startApp, which does the
     * deferred half of startup.
     */
    private EventListener appStartedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            isAppStarted = true;
            startApp();
        }
    };
    /**
     * Registered on onStartup and removed in onDestroy, but does nothing when it fires.
     */
    private EventListener noOpListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
        }
    };
    /**
     * Kept in the activity's stageEvents between onCreateView and onDestroy; each event makes the
     * controller refresh the stage.
     */
    private EventListener stageListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            hostController.refreshStage();
        }
    };
    /**
     * Added to the HUD's dismissEvent in startApp. Restarting delayTimer moves its tick a full
     * delay past the latest dismissal, and lastWakeTime lets alarmTimerListener measure how long
     * ago the screen was last used.
     */
    private EventListener screenTimeoutListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            delayTimer.stop();
            delayTimer.start();
            lastWakeTime = System.currentTimeMillis();
        }
    };
    /**
     * Registered on Options.onChange, so any options change reapplies the volume and the system
     * bar flags before the moment model is invalidated and applied.
     */
    private EventListener updateListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            refreshUi();
            // the HUD formats the weather again, in the units just chosen
            hostController.getLocationController().getMomentModel().invalidateAll();
            hostController.getLocationController().getMomentModel().apply();
        }
    };
    /**
     * Registered on the location manager between onStart and onStop; the isStarted guard keeps the
     * app index from being updated before onStart has run.
     */
    private EventListener locationChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (isStarted) updateAppIndex();
        }
    };
    /**
     * Waits on the alarm overlay's actionEvent. It removes itself first, so one showing of the
     * overlay yields one action, reads the action on the calling thread and then switches to the
     * UI thread. Snoozing also finishes the activity, dismissing keeps the screen open, and any
     * other action value does nothing.
     */
    private EventListener alarmDismissListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            AlarmOverlay overlay = hostController.getAppView().hud.getAlarmOverlay();
            overlay.actionEvent.remove(alarmDismissListener);
            final int action = overlay.action;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed) return;
                    // 1 - snooze, 2 - dismiss
                    if (action == 1) {
                        snoozeAlarm();
                        getActivity().finish();
                    } else if (action == 2) {
                        dismissAlarm();
                    }
                }
            });
        }
    };

    /**
     * Tick handler of delayTimer: reapplies the fullscreen or immersive flags once the timer's
     * delay has passed.
     */
    private EventListener uiVisibilityListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateSystemUi();
        }
    };
    /**
     * Listens to the button bar's location tap, attached in startLocationTracking. The work is
     * posted to the main thread, where a user without a home location is sent to the search in
     * initial-home mode and one with a home to the organizer.
     */
    private EventListener firstLaunchListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            AppHost.getInstance().mainThreadController.post(new Runnable() {

                @Override
                public void run() {
                    boolean homeIsNull = Host.getInstance().getHostModel().getLocationManager().getHomeId() == null;
                    if (homeIsNull) {
                        AppHost.getInstance().tracker.send(new EventBuilder()
                                .setCategory("firstLaunch")
                                .setAction("searchLocationTap")
                                .build());
                        openLocationSearch(null, true);
                    } else {
                        openLocationOrganizer();
                    }
                }
            });
        }
    };
    /**
     * Keeps currentLocationInfo in step with the selected location; only deltas that replace
     * everything or the info part refresh it, other changes leave the cached info as it is.
     */
    private EventListener locationDeltaListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationDelta delta = (LocationDelta)((EventData)event).data;
            if (delta.all || delta.info) {
                currentLocationInfo = hostController.getLocationController().getLocation().getInfo();
            }
        }
    };
    /**
     * Tick of alarmTimer after an alarm was dismissed; a null timer means it was cancelled in the
     * meantime. With screenOffTimeout at 60000 ms and the last HUD dismissal 45000 ms ago, the
     * timer restarts for the remaining 15000 ms; at 60000 ms or more the wake lock is released. If
     * the HUD was never dismissed, lastWakeTime is 0 and the first tick releases the lock.
     */
    private EventListener alarmTimerListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (alarmTimer == null) return;
            cancelAlarmTimer();
            if (wakeLock != null) {
                long pastTime = System.currentTimeMillis() - lastWakeTime;
                if (pastTime >= screenOffTimeout) {
                    releaseWakeLock();
                } else {
                    startAlarmTimer(screenOffTimeout - pastTime);
                }
            }
        }
    };
    /**
     * Receives the Batch offer and code callbacks; registered in onStart only when Batch is
     * enabled.
     */
    private OfferListener offerListener = new OfferListener();
    /**
     * Set as the geo-location monitor's listener in onCreateView and cleared in onDestroy; it
     * collects Play services connection failures.
     */
    private PlayServicesListener geoLocationListener = new PlayServicesListener();
    /**
     * Bound to the thread that constructs the fragment; onLocationOrganizerResult uses it to delay
     * a GL post by one main-loop turn.
     */
    private Handler mainHandler = new Handler();
    /**
     * Set near the end of a successful onCreateView; after a startup sanity error it stays false
     * and the lifecycle callbacks skip their work.
     */
    private boolean isInitialized = false;
    /**
     * Set by share() while paused and consumed by the next onResume, which then starts the
     * landscape share.
     */
    private boolean pendingStorageShare;
    /**
     * Holds one activity result that came before isAppReady; startApp replays it, and a second
     * early result replaces the first with an error log.
     */
    private ActivityResult pendingActivityResult;
    private boolean hasFocus = false;
    private boolean isStarted = false;
    private GoogleApiClient apiClient;
    /**
     * Set by appStartedListener and again by startApp; gates whether onNewIntent and onResume
     * apply pending input now and whether an alarm intent is handled or parked.
     */
    private boolean isAppStarted = false;
    private boolean isAlarmPending = false;
    /**
     * Set only in startApp; before it, activity results and storage permission results are stored
     * instead of handled.
     */
    private boolean isAppReady = false;
    private StateController stateController;
    private LandscapeShare landscapeShare;
    private HostUiController hostUiController;
    /**
     * Set on the GL thread by startLocationTracking; onDestroy reads it to know the location
     * listeners were attached and must be removed.
     */
    private boolean isLocationListening = false;

    /**
     * False from onPause until markForeground; while false, a settings result's menu action waits
     * in pendingRequestCode.
     */
    private boolean isForeground = false;
    /**
     * -1 means no menu action is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * One-slot callback for the location permission request; it is cleared before it is called, so
     * a callback runs at most once.
     */
    private PermissionCallback locationPermissionCallback;
    private PermissionCallback storagePermissionCallback;

    // -2 means no storage permission result is pending
    private int pendingPermissionResult = -2;
    /**
     * Last Play services error code that had no resolution; -1 means there is none to show.
     */
    private int playServicesErrorCode = -1;
    /**
     * Counts upcoming pauses caused by this app's own screens. beginExternalActivity adds one, and
     * each such pause in onPause consumes one instead of releasing GL: after openSettings the
     * count is 1, the following pause drops it to 0 and keeps GL, and a later pause with 0 calls
     * pauseApplication.
     */
    private int pendingPauseCount = 0;

    /**
     * Location id of the running app index action; lets updateAppIndex skip a restart when the
     * selection resolves to the same id.
     */
    private String lastIndexedLocationId;

    private Action indexAction;
    
    private boolean isAlarmRinging;
    /**
     * Counts onCreateView calls on this instance; any count above 1 is logged as an error.
     */
    private int createCount = 0;
    /**
     * Wall-clock milliseconds of the last HUD dismissal; 0 until the first one.
     */
    private long lastWakeTime = 0;
    private GuideController guideController;
    private NotificationIntentHandler intentHandler;
    /**
     * Created in onCreateView, first started in startApp and set to null in onDestroy.
     */
    private Timeout delayTimer;

    /**
     * Device screen-off timeout in milliseconds, read once in onCreateView; used to keep the
     * screen on for a while after a dismissed alarm.
     */
    private long screenOffTimeout;

    private RelativeLayout rootLayout;

    private OrganizerController organizerController;

    private WidgetPinner widgetPinner;

    private StartupTask startupTask;

    private LocationInfo currentLocationInfo;
	/**
	 * Input parsed from a later intent in onNewIntent; applyPendingInput consumes it and sets it
	 * back to null. The launch intent's input goes to the controller's startupInput instead.
	 */
	private PendingInput pendingInput;
	/**
	 * Present only while counting down after a dismissed alarm; cancelled in onStop and whenever a
	 * new one starts.
	 */
	private Timeout alarmTimer;

	/**
	 * Non-null while the alarm is played by the app's own SoundAlarmProgram rather than through
	 * the deskclock call.
	 */
	private AlarmProgram alarmProgram;

	/**
	 * Alarm intent parked by handleIntent until startApp can handle it.
	 */
	private Intent pendingIntent;

    /**
     * Loaded from the intent's _id in handleAlarmIntent; non-null while an alarm is on screen, and
     * set back to null by snoozeAlarm and dismissAlarm once their broadcast intent has been built
     * from it.
     */
    private com.android.deskclock.b.b alarmInstance;

    /**
     * True when the fragment was not restored from saved state; only then is the launch intent
     * handled, so a recreated fragment does not act on the same intent twice.
     */
    private boolean isFreshStart;

    /**
     * Created lazily by acquireWakeLock and set back to null once released, so a non-null value
     * means the alarm path still holds the screen on.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Created on first use by either requestAccounts or the accounts permission result.
     */
    private RestorePurchases permissionHelper;

    private RedeemCode pickerController;

    private MainMenu mainMenu;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation rather than a restore after the fragment was
        // recreated.
        isFreshStart = savedInstanceState == null;
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugLog) Log2.log("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());

        rootView = inflater.inflate(R.layout.mobile_root_fragment, container, false);
        // Marks the shared library state as running in the app, not as a wallpaper, before the
        // controller is built.
        LibFlags.isWallpaper = false;
        Intent intent = getActivity().getIntent();

        // Built here but connected only in onStart and disconnected in onStop, around the app
        // index calls.
        apiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
        
        getActivity().getWindow().setBackgroundDrawable(null);

        // Without a started host there is no model for the analytics to read.
        if (Host.getInstance().sanityCheckError != null) {
            showStartupError(Host.getInstance().sanityCheckError);
            // Returning null leaves isInitialized false, so onStart, onStop, onPause, onResume and
            // onDestroy all skip the controller work.
            return null;
        }

        // Runs before the launch count is incremented below, so its 30-launch threshold sees the
        // previous count.
        sendLaunchAnalytics();
        
        createCount++;
        if (createCount > 1) Log2.error("MainFragment.onCreate() called more than 1 time, count=" + createCount);


        if (StoreConfig.store == HostModel.Store.BETA && !"play".equals("development")) {
            initCrashReporting();
        }
        
        // These helpers are built before the controller and each receives this fragment; onDestroy
        // releases or detaches them.
        guideController = new GuideController(this);
		organizerController = new OrganizerController(this);
		intentHandler = new NotificationIntentHandler(this);
		stateController = new StateController(this);
		landscapeShare = new LandscapeShare(this);
		hostUiController = new HostUiController(this);
       
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.main_content);
        
        if (Log2.isDebugMode) {
        }
        // A local that shadows the pendingInput field: the launch intent's input reaches the
        // controller through startupInput, not through applyPendingInput.
        PendingInput pendingInput = new PendingInput();
        pendingInput.read(intent);
        
        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();

        // The monitor may be absent; then Play services failures are not reported to this
        // fragment.
        GeoLocationMonitor monitor = (GeoLocationMonitor) locationManager.getGeoLocationMonitor();
        if (monitor != null) {
        	monitor.setListener(geoLocationListener);
        }
        
        
        // An explicit location id in the launch intent always wins. Otherwise an exit more than 2
        // minutes ago returns the selection to home: an exit 5 minutes ago, 300000 ms against the
        // 120000 ms limit, selects home; an exit 1 minute ago keeps the last selection, as does a
        // missing exit time.
        if (pendingInput.locationId != null) {
            locationManager.setSelectedId(pendingInput.locationId);
            locationManager.apply();
        }
        else {
            Date exitTime = GeneralPrefs.getLastExitTime();
            if (exitTime != null && (new Date().getTime() - exitTime.getTime() > 2*60*1000)) {
                locationManager.setSelectedId(Location.ID_HOME);
                locationManager.apply();
            }

        }

        if (isFreshStart) {
        	// Handled before the controller exists and before isAppStarted can be true, so an
        	// alarm intent here is always parked for startApp.
        	handleIntent(intent);
        }

        hostController = new AppController(this);
        hostController.startupInput = pendingInput;
        hostController.init();
        ((MainActivity)hostController.getFragment().getActivity()).stageEvents.add(stageListener);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        
        applyVolume();
        // Makes the hardware volume keys change the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        


		// 5000 ms delay; its tick reapplies the system UI flags. It is first started in startApp,
		// not here.
		delayTimer = new Timeout(5*1000, 1);
		delayTimer.onTick.add(uiVisibilityListener);
        isInitialized = true;
        
        // Persisted once per launch; the detailed and support reports include it as n=.
        GeneralPrefs.setLaunchCount(GeneralPrefs.getLaunchCount() + 1);
        refreshUi();

        // These listeners are registered before attachView so they are in place when the view is
        // attached, and onDestroy removes them in the same groups.
        Options.getInstance().onChange.add(updateListener);
        hostController.onFirstFrame.add(splashHideListener);
        hostController.onStartup.add(noOpListener);
        hostController.onAppReady.add(appStartedListener);
        hostController.attachView(rootLayout);
        // Settings.System.getLong returns the -1 default when the setting is missing; then one
        // minute, 60000 ms, is used.
        screenOffTimeout = Settings.System.getLong(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        if (screenOffTimeout == -1) {
        	screenOffTimeout = TimeUnit.MINUTES.toMillis(1);
        }
        
        return rootView;
    }

    @Override
    public void onDestroy() {
    	// Set first so GL-thread blocks that check isDestroyed stop running. Without
    	// initialization only this flag, the Batch call and the super call happen.
    	isDestroyed = true;
        if (debugLog) Log2.log("MainFragment.onDestroy()");
        rootLayout = null;
        if (HostModel.isBatchEnabled()) {
            com.batch.android.b_2.c(getActivity());
        }
        
        if (isInitialized) {
            hostController.onFirstFrame.remove(splashHideListener);
            hostController.onStartup.remove(noOpListener);
            hostController.onAppReady.remove(appStartedListener);

            GeoLocationMonitor monitor = (GeoLocationMonitor) Host.getInstance().getHostModel().getLocationManager().getGeoLocationMonitor();
            if (monitor != null) monitor.setListener(null);

            Options.getInstance().onChange.remove(updateListener);

            // A ringing in-app alarm program is stopped so its sound does not outlive the screen.
            if (alarmInstance != null && alarmProgram != null && isAlarmRinging) {
            	alarmProgram.stop();
                alarmProgram = null;
            }

            
            // Read by the next onCreateView for its two-minute return-to-home rule.
            GeneralPrefs.setLastExitTime(new Date());

            Options.getMainInstance().apply();
            if (organizerController != null) organizerController.release();
            intentHandler.detach();
            intentHandler = null;
            if (guideController != null) {
                guideController.stop();
                guideController = null;
            }
            if (widgetPinner != null) {
                widgetPinner.release();
                widgetPinner = null;
            }
            
			delayTimer.onTick.remove(uiVisibilityListener);
			delayTimer = null;
            stateController.release();
            stateController = null;
            landscapeShare.onPause();
            landscapeShare = null;
            hostUiController.release();
            hostUiController = null;
            if (startupTask != null) {
            	startupTask.stop();
            	startupTask = null;
            }
            
            // The HUD view is detached from the layout and its dismiss listener removed before the
            // controller is disposed.
            HudView hudView = hostController.getAppView().hudView;
            hudView.dismissEvent.remove(screenTimeoutListener);
            ((RelativeLayout)rootView.findViewById(R.id.main_content)).removeView(hudView);

            // Location and tap listeners exist only when startLocationTracking ran; the cached
            // info is refreshed one last time so getLocationInfo still answers after destroy.
            if (isLocationListening) {
                Location selected = hostController.getLocationController().getLocation();
                currentLocationInfo = selected.getInfo();
                selected.onChange.remove(locationDeltaListener);
                hostController.getAppView().hud.getButtonBarController().getLocationController().tapEvent.remove(firstLaunchListener);
            }
            ((MainActivity)hostController.getFragment().getActivity()).stageEvents.remove(stageListener);
            
            // Disposal comes after the listeners above have been removed from the controller's
            // objects.
            hostController.dispose();
            
            hostController = null;
            
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (debugLog) Log2.log("MainFragment.onNewIntent(), action=" + intent.getAction());
        if (HostModel.edition == HostModel.Edition.FREE) {
            com.batch.android.b_2.a(getActivity(), intent);
        }
        // Replaces the activity's intent so later getIntent() calls, such as startApp's
        // notification check, see the new one. The parsed input is applied now when the app has
        // started; otherwise it stays in pendingInput until an onResume after startup.
        getActivity().setIntent(intent);
        PendingInput startupInput = new PendingInput();
        startupInput.read(intent);
        pendingInput = startupInput;
        handleIntent(intent);
        if (isAppStarted) {
            applyPendingInput();
            // Only a main launch marked as coming from a Firebase notification goes to the
            // notification handler here.
            if (Intent.ACTION_MAIN.equalsIgnoreCase(intent.getAction())) {
                String origin = intent.getStringExtra("origin");
                if (ExceptionUtil.equal(origin, "firebase-notification")) intentHandler.handleIntent(intent);
            }
        }
    }

    /**
     * Sorts an incoming intent: an alarm trigger is taken over or parked, a viewed or shared image
     * opens the sky eraser, and anything else is only checked for a referrer to count in
     * analytics.
     */
    private void handleIntent(Intent intent) {
        if (debugLog) Log2.log("MainFragment.handleIntent(), intent: " + intent);
        if (intent == null) {
        	AlarmInitReceiver.a(getActivity());
            return;
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())) {
        	Log2.log("ACTION_ALARM_TRIGGERED, myAppStarted=" + isAppStarted);
        	// The wake lock is taken before the startup check, so the screen wakes even when the
        	// alarm must wait for startApp.
        	acquireWakeLock();
		    if (!isAppStarted) {
		    	isAlarmPending = true;
		    	pendingIntent = intent;
		    } else {
		    	
	            handleAlarmIntent(intent);
		    }
		    return;
        }
    	AlarmInitReceiver.a(getActivity());
        String action = intent.getAction();
        String dataString = intent.getDataString();
        // A VIEW intent counts as a photo when either its MIME type or its data Uri looks like an
        // image; a VIEW without data falls through to the referrer check.
        if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
            String type = intent.getType();
            Uri data = intent.getData();
            if (ImageUtil.isImageType(type) || ImageUtil.isImageUri(data)) {
                openSkyEraser(data);
                return;
            }
        }
        // For SEND the image comes from EXTRA_STREAM, and only the MIME type is checked.
        if (Intent.ACTION_SEND.equals(action) && ImageUtil.isImageType(intent.getType())) {
            Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            openSkyEraser(data);
            return;
        }
        
        // Counts the link that launched the app: web referrers as web, and an android-app referrer
        // only when it is the Google app's package.
        Uri referrer = getReferrer(intent);
        if (referrer != null) {
        	Tracker tracker = AppHost.getInstance().tracker;
        	// A referrer without a scheme (getScheme() null) is neither.
        	if ("http".equals(referrer.getScheme()) || "https".equals(referrer.getScheme())) {
        		tracker.send(new EventBuilder().setCategory("External links").setAction("web").build());
        	}
        	else if ("android-app".equals(referrer.getScheme())) {
        	    String id = AndroidAppUri.newAndroidAppUri(referrer).getPackageName();
                if ("com.google.android.googlequicksearchbox".equals(id)) tracker.send(new EventBuilder().setCategory("External links").setAction("Google app").build());
                else if ("com.google.appcrawler".equals(id)) {
                    
                }
            }
        }
    }

    /**
     * Opens the sky eraser on a photo with request code 8, whose result reaches onPhotoResult. The
     * parameters saved after the previous run are passed back in, and the source photo is kept.
     */
    private void openSkyEraser(Uri data) {
        Bundle bundle = new SkyEraserParams().load();
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(data);
        if (bundle != null) intent.putExtra("extra_params", bundle);
        intent.putExtra("param_remove_source", false);
        startActivityForResult(intent, 8);
    }

    /**
     * Runs when the first frame is drawn. Window.setFlags(flags, mask) only changes the bits in
     * mask, so setFlags(FLAG_FULLSCREEN, FLAG_FORCE_NOT_FULLSCREEN) clears FORCE_NOT_FULLSCREEN;
     * in the immersive branch both flags end up cleared and updateSystemUi then decides what to
     * hide, while the other branch sets FLAG_FULLSCREEN.
     */
    private void hideSplash() {
    	rootView.findViewById(R.id.splash_view).setVisibility(View.GONE);
    	if (GeneralPrefs.isImmersive() && (Build.VERSION.SDK_INT >= 19 || !GeneralPrefs.isFullScreen())) {
    		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	}
    	else {
    		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	updateSystemUi();
    }

    /**
     * Second half of startup, reached from onAppReady. It starts the state and startup tasks,
     * replays whatever was parked while the app was not ready, attaches the HUD and location
     * listeners, and finally handles a parked alarm or, without one, may show the upgrade prompt.
     * A destroyed fragment does nothing.
     */
    @MainThread
    public void startApp() {
    	if (isDestroyed) return;
        stateController.start();
        
        startupTask = new StartupTask(this);
        startupTask.start();
        isAppStarted = true;
        isAppReady = true;
		delayTimer.start();
		
        // -2 is the no-result sentinel; a stored result is compared with PERMISSION_GRANTED, and
        // neither 0 (granted) nor -1 (denied) from the system can be mistaken for it.
        if (pendingPermissionResult != -2) {
            notifyStoragePermission(pendingPermissionResult == PackageManager.PERMISSION_GRANTED);
        }

        // From here on each HUD dismissal restarts delayTimer and updates lastWakeTime.
        hostController.getAppView().hudView.dismissEvent.add(screenTimeoutListener);

        Intent intent = getActivity().getIntent();

        // A main launch tagged with origin firebase-notification goes to the notification handler,
        // and then the guide is not started in this launch.
        boolean isFromNotification = Intent.ACTION_MAIN.equalsIgnoreCase(intent.getAction()) &&
                ExceptionUtil.equal(intent.getStringExtra("origin"), "firebase-notification");
        if (isFromNotification) intentHandler.handleIntent(intent);
        else guideController.start();

        if (pendingActivityResult != null) {
            // refresh is false: the replayed result is handled without forcing a render.
            handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
        }

        // Posted to the GL thread, so isLocationListening becomes true only after this block has
        // run.
        hostController.glThread.post(new Runnable() {
            @Override
            public void run() {
            	startLocationTracking();
            }
        });

        // A parked alarm takes priority over the upgrade prompt. Outside developer builds the
        // prompt appears when the other edition is installed next to this one: the unlimited build
        // with yo.app.free present, or the free build with yo.app present.
        if (isAlarmPending) {
        	handleAlarmIntent(pendingIntent);
        }
        else {
            if (!Log2.isDeveloperBuild) {
                if(HostModel.edition == HostModel.Edition.UNLIMITED && IntentUtil.isInstalled(getActivity(), "yo.app.free") ||
                        HostModel.edition == HostModel.Edition.FREE && IntentUtil.isInstalled(getActivity(), "yo.app")) {
                    UpgradePrompt.show(getActivity());
                }
            }
        }
    }

    /**
     * Runs on the GL thread. It caches the current info, subscribes to location changes and to the
     * location button tap, and sets the scene's onReady so that, with the openDrawerOnStart flag
     * on, a collapsed drawer is expanded.
     */
    private void startLocationTracking() {
        if (isDestroyed) return;
    	isLocationListening = true;
    	Location location = hostController.getLocationController().getLocation();
        currentLocationInfo = hostController.getLocationController().getLocation().getInfo();
        location.onChange.add(locationDeltaListener);
        hostController.getAppView().hud.getButtonBarController().getLocationController().tapEvent.add(firstLaunchListener);

        hostController.getSceneController().onReady = new Runnable() {
            @Override
            public void run() {
                DrawerPanel panel = hostController.getAppView().hud.getDrawerPanel();
                if (Log2.openDrawerOnStart && !panel.isExpanded()) {
                    panel.expand();
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // isStarted is set before the initialization check, so it is true even when startup
        // failed. The rest starts the controller, registers Batch listeners when enabled, connects
        // the API client and indexes the current location.
        isStarted = true;

        if (debugLog) Log2.log("MainFragment.onStart()");
        if (!isInitialized) return;
        hostController.start();
        if (HostModel.isBatchEnabled()) {
            // The same listener object is registered under both Batch callback interfaces it
            // implements.
            com.batch.android.b_2.a.a((com.batch.android.f) offerListener);
            com.batch.android.b_2.a.a((com.batch.android.e) offerListener);
            com.batch.android.b_2.a(getActivity());
        }
        apiClient.connect();
        Host.getInstance().getHostModel().getLocationManager().onChange.add(locationChangeListener);
        updateAppIndex();
    }

    @Override
    public void onStop() {
        // Reverses onStart and also cancels a running alarm timer; the wake lock itself is left as
        // it is.
        if (debugLog) Log2.log("MainFragment.onStop()");
        if (!isInitialized) {
            super.onStop();
            return;
        }
        hostController.stop();
        if (HostModel.isBatchEnabled()) com.batch.android.b_2.b(getActivity());
        Host.getInstance().getHostModel().getLocationManager().onChange.remove(locationChangeListener);
        if (indexAction != null) endAppIndex();
        apiClient.disconnect();

        cancelAlarmTimer();
        
        super.onStop();
    }
    
    @Override
    public void onPause() {
        // Pauses rendering. When the controller is not in background mode it also releases the
        // wake lock, snoozes an alarm that is still showing and hides its overlay on the GL
        // thread, releases GL unless the pause was announced by beginExternalActivity, and flushes
        // the HTTP response cache.
        if (debugLog) Log2.log("MainFragment.onPause()");
        super.onPause();
        if (isInitialized && !isDestroyed) {
            isForeground = false;

            net.hockeyapp.android.Tracking.stopUsage(getActivity());

            applyVolume();
            isPaused = true;
            hostController.pauseRendering();
            if (!hostController.isInBackground()) {
	            releaseWakeLock();
	            
		        if (alarmInstance != null) {
		            snoozeAlarm();
		        	hostController.glThread.post(new Runnable() {
						@Override
						public void run() {
	                        if (isDestroyed) return;
			        		AlarmOverlay overlay = hostController.getAppView().hud.getAlarmOverlay();
			        		if (overlay.isShown()) {
			        			overlay.hide();
			        		}
						}
		        	});
		        }
                if (pendingPauseCount == 0) {
                    pauseApplication();
                } else {
                    pendingPauseCount--;
                }
				flushHttpResponseCache();
            }
        }
    }

    /**
     * GL is paused before it is released; called only from onPause when no announced pause is left
     * in pendingPauseCount.
     */
    private void pauseApplication() {
        if (debugLog) Log2.log("onApplicationPause()");
        hostController.pauseGl();
        hostController.releaseGl();
    }

    @Override
    public void onResume() {
        // Undoes onPause only when that pause actually happened: rendering resumes, volume is
        // reapplied, pending input and a deferred share are handled, and the system bars are set
        // again. Testing builds also check for updates on each resume.
        if (debugLog) Log2.log("MainFragment.onResume()");
        super.onResume();
        if (isInitialized && !isDestroyed) {
            net.hockeyapp.android.Tracking.startUsage(getActivity());

            if (StoreConfig.isTesting) {
                checkForUpdates();
            }

            if (isPaused) {
                isPaused = false;
                hostController.resumeRendering();

                applyVolume();

                if (isAppStarted && pendingInput != null) {
                    applyPendingInput();
                }

                if (pendingStorageShare) {
                    pendingStorageShare = false;
                    getLandscapeShare().share();
                }

                updateSystemUi();
            }
        }
    }

    /**
     * Applies the two settings an options change can affect here: volume and system bar
     * visibility.
     */
    private void refreshUi() {
        applyVolume();
        updateSystemUi();
    }

    /**
     * Window flags turn the screen on and show the activity over the keyguard; the full wake lock
     * is created once and acquired only when not already held, so repeated alarm intents do not
     * stack acquisitions.
     */
    private void acquireWakeLock() {
    	getActivity().getWindow().addFlags(
    			WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        PowerManager pm = (PowerManager)getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
        	Log2.log("acquireWakeLock(): creating wake lock ...");
    		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
            	PowerManager.ACQUIRE_CAUSES_WAKEUP, getActivity().getClass().getSimpleName());
        }
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
    }
    
    /**
     * Clears each flag that acquireWakeLock added, then releases the lock if held and drops it, so
     * the next acquire builds a new one; a lock that exists but is not held is kept.
     */
    private void releaseWakeLock() {
    	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	if (wakeLock != null && wakeLock.isHeld()) {
    		wakeLock.release();
    		wakeLock = null;
    	}
    }

	/**
	 * Takes over pendingInput and clears it before posting, so a later onResume does not apply the
	 * same input again; a null pendingInput is treated as a caller error. On the GL thread a day
	 * wins over a time, and with neither the moment goes live; a location id wins over a landscape
	 * id. Example: input with both localDay and localTime sets only the day.
	 */
	private void applyPendingInput() {

        if (pendingInput == null) throw new RuntimeException("myPendingInput is null");



        final Date day = pendingInput.localDay;
        final Date time = pendingInput.localTime;
        final String locationId = pendingInput.locationId;
        final String landscapeId = pendingInput.landscapeId;

        pendingInput = null;

        hostController.glThread.post(new Runnable() {
            @Override
            public void run() {
            	if (isDestroyed) return;
                Moment moment = hostController.getLocationController().getMomentModel().moment;
                
            	if (day != null) {
                    moment.setLocalDay(day);
                } else if (time != null) {
                    moment.setLocalTime(time);
                } else {
                    moment.setLive();
                }
            	
                moment.apply();

                if (locationId != null) {
                    String id = hostController.getLocationController().getLocation().getResolvedId();
                    // The location switches only when the resolved id differs, so a repeated
                    // intent for the current location does not set it again.
                    if (!ExceptionUtil.equal(id, locationId)) hostController.setLocation(locationId, true);

                } else if (landscapeId != null) {
                    YoStage stage = hostController.getAppView().hud.stage;
                    // The landscape is selected in preview mode through the scene's task runner.
                    YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeId);
                    task.preview = true;
                    hostController.getSceneController().getTaskRunner().run(task, true);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        if (debugLog) Log2.log("onWindowFocusChanged(), hasFocus=" + focus);
        // Records focus and reapplies the volume.
        hasFocus = focus;
        applyVolume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before isAppReady the result is parked for startApp to replay.
        if (isAppReady) {
            handleActivityResult(requestCode, resultCode, data, true);
        } else {
            if (pendingActivityResult != null)
                Log2.error("onActivityResult(), myPendingActivityResult is not null, overwritten");
            pendingActivityResult = new ActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void markForeground() {
        // Called when the fragment is in front again: runs a menu action a settings result left
        // behind, then shows any Play services error that arrived while paused.
        isForeground = true;
        if (pendingRequestCode != -1) {
            runMenuAction(pendingRequestCode);
            pendingRequestCode = -1;
        }
        geoLocationListener.showPlayServicesError();
    }

    /**
     * Routes results by request code. refresh is true for results arriving live and false for one
     * replayed by startApp. Organizer, search and settings results rethrow a pending host or clock
     * error afterwards; unknown codes fall through with nothing done.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean refresh) {
        Log2.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
        // Without a GL thread the controller cannot post or render, so the result is dropped with
        // an error log.
        if (hostController.glThread == null) {
            Log2.error("glThreadController is null, skipped");
            return;
        }
        switch (requestCode) {

            case 1: // location organizer
                onLocationOrganizerResult(resultCode, data);
                if (refresh) {
                    refreshView();
                }
                rethrowStartupErrors();
                break;
            case 3: // landscape organizer
                onLandscapeOrganizerResult(resultCode, data);
                if (refresh) {
                    refreshView();
                }
                rethrowStartupErrors();
                break;
            case 4: // settings
                onSettingsResult(resultCode, data);
                if (refresh) refreshView();

                rethrowStartupErrors();
                break;

            case 2: // location search
                onLocationSearchResult(resultCode, data);
                if (refresh) refreshView();
                rethrowStartupErrors();
                break;
            case 9: // location properties
                // Here and for the photo result the render is requested before the result is
                // applied.
                if (refresh) refreshView();
                onLocationPropertiesResult(data);
                break;
            case 8: // sky eraser photo
                if (refresh) {
                    refreshView();
                }
                onPhotoResult(resultCode, data);
                break;
            case 7: // live wallpaper picker
                Log2.log("onLiveWallpaperPickerFinish(), resultCode=" + resultCode);
                break;
            case 10: // radar
                if (refresh) refreshView();
                break;
            case 11:
                if (refresh) refreshView();
                landscapeShare.onResume();

                break;
        }
    }

    /**
     * Turns a host startup error or a pending clock error into an exception on the calling thread;
     * the host error is wrapped, the clock error thrown as it is.
     */
    private void rethrowStartupErrors() {
        if (Host.getInstance().startupError != null) {
            throw new RuntimeException(Host.getInstance().startupError);
        } else if (Clock.pendingError != null){
            throw Clock.pendingError;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array returns before any callback is touched. Location results go to the
        // one waiting callback, which is cleared first; storage results are delivered now or
        // parked until startApp.
        if (grantResults.length == 0) return;
        switch (requestCode) {
            case 1: // location
                boolean result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                PermissionCallback callback = locationPermissionCallback;
                if (callback != null) {
                    locationPermissionCallback = null;
                    callback.onResult(result);
                }
                break;
            case 2: // storage
                result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isAppReady) notifyStoragePermission(result);
                else pendingPermissionResult = grantResults[0];
                break;
            case 3: // accounts: a refusal ends in the restore helper's "no privileges" result, not in a new request
                if (permissionHelper == null) permissionHelper = new RestorePurchases(this);
                permissionHelper.restorePurchases();
                break;
        }

    }

    @Override
	public boolean handleBackPress() {
        boolean result = true;
        if (DebugOptions.isPanelVisible()) {
            hostController.glThread.post(new Runnable() {
                @Override
                public void run() {
                    hostController.getDebugPanel().toggle();
                }
            });
        } else if (DebugOptions.isFpsCounterShown()) {
            hostController.glThread.post(new Runnable() {
                @Override
                public void run() {
                    hostController.getStats().toggle();
                }
            });
        }
        else {
            result = false;
        }
        return result;
	}

    /**
     * Allows one request in flight: a second call while one waits is answered false at once, a
     * granted permission is answered true without a dialog, and otherwise the callback waits for
     * request code 1 in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestLocationPermission(PermissionCallback callback) {
        if (locationPermissionCallback != null) {
            Log2.warning("atomicRequestLocationPermission() is already running, skipped");
            callback.onResult(false);
        } else if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
        } else {
            locationPermissionCallback = callback;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    private void onSettingsResult(int resultCode, Intent data) {
        // The scene is updated for any settings result; the result code itself is then read as a
        // menu action number.
        hostController.getSceneController().updateScene();
        // the action is run once the fragment is in the foreground again
        if (!isForeground) {
            pendingRequestCode = resultCode;
        } else {
            runMenuAction(resultCode);
        }
    }

    // runs the action requested by the settings screen
    private void runMenuAction(int action) {
        // 1 opens the full version's store page, 3 opens the redeem dialog, 4 restores purchases, 5 sends a detailed
        // report, 6 opens the dream settings when the device has them.
        if (action == 1) {
            // Any other value does nothing, so RESULT_CANCELED (0) or RESULT_OK (-1) from the
            // settings screen runs no action.
            openStorePage(HostModel.getStoreUrl("yo.app"));
        } else if (action == 3) {
            openPickerDialog();
        } else if (action == 4) {
            requestAccounts();
        } else if (action == 5) {
            sendDetailedReport();
        } else if (action == 6) {
            // Dream settings open only when some activity resolves the intent.
            Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
            if (IntentUtil.canResolve(getActivity(), intent)) {
                openDreamSettings();
            }
        }
    }


    /**
     * Plain holder for a result that arrived before the app was ready.
     */
    public class ActivityResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }

    /**
     * Handles the Batch callbacks. Both success paths scan the offer's features for one whose b()
     * value equals UNLIMITED and use that to unlock the full version.
     */
    private class OfferListener implements com.batch.android.e, com.batch.android.f {
        @Override
        public void a(Offer offer) {
            Log2.log("onRedeemAutomaticOffer()");
            boolean reward = false;
            // reward is true when any listed feature is UNLIMITED.
            for(Feature feature : offer.c()) {
                String featureRef = feature.b();
                Log2.log("onRedeemAutomaticOffer(), featureRef=" + featureRef + ", value=" + feature.a());
                reward = reward || "UNLIMITED".equals(featureRef);
            }
            HostState state = Host.getInstance().getHostModel().getHostState();
            // Only a user without the full version gets the unlock and the dialog, so the dialog
            // appears once per grant.
            if (!state.isFullVersion() && reward) {
                state.setFullVersion(true);
                // The reward message comes from the offer's b() map and may be missing.
                String message = (String)offer.b().get("reward_message");
                showRewardDialog(message);
            }
        }

        /**
         * With message Thanks the text is Thanks, a newline, then the granted line and a trailing
         * newline; with null only the granted line. Dismissing reapplies the system bar flags.
         */
        private void showRewardDialog(String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainFragment.this.getActivity());
            String s = Strings.get("Full Version privilege granted.") + "\n";
            if (message != null) s = message + "\n" + s;
            builder.setMessage(s);
            builder.setTitle("YoWindow");
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MainFragment.this.updateSystemUi();
                }
            });
            dialog.show();
        }

        @Override
        public void a(String code) {
            // Only logs the code.
            Log2.log("onURLWithCodeFound(), code=" + code);
        }

        /**
         * Unlike the automatic path, the full version is set whenever a reward is present, and the
         * result dialog is shown whether or not it is.
         */
        @Override
        public void a(String code, Offer offer) {
            Log2.log("onURLCodeSuccess(), code=" + code + ", offer=" + offer);
            boolean reward = false;
            for(Feature feature : offer.c()) {
                String featureRef = feature.b();
                Log2.log("featureRef=" + featureRef + ", value=" + feature.a());
                reward = reward || "UNLIMITED".equals(featureRef);
            }
            if (reward) {
            	Host.getInstance().getHostModel().getHostState().setFullVersion(true);
            }
            MainFragment.this.showUnlockResult(reward);
        }

        @Override
        public void a(String code, FailReason reason, com.batch.android.g offer) {
        	Log2.log("onURLCodeUnlockFailed(), code=" + code + ", reason=" + reason);
        	// Any failure shows the negative unlock dialog.
        	MainFragment.this.showUnlockResult(false);
        }
    }
    
    /**
     * Reports geo-location Play services failures. Builds for the AMAZON store ignore them; a
     * failure with a resolution starts it with request code 6; one without stores its code and
     * shows it now, or from markForeground when paused.
     */
    private class PlayServicesListener implements GeoLocationMonitor.Listener {

		@Override
		public void onConnectionFailed(ConnectionResult result) {
            if (StoreConfig.store == HostModel.Store.AMAZON) return;
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(getActivity(), 6);
                } catch (IntentSender.SendIntentException e) {
                    Log2.error(e);
                }
            } else {
                playServicesErrorCode = result.getErrorCode();
                if (!isPaused) showPlayServicesError();
            }
		}

        /**
         * Shows a stored error at most once per process because of the static flag; before API 11
         * the code is only logged.
         */
        public void showPlayServicesError() {

            if (playServicesErrorCode == -1 || playServicesErrorShown) return;
            playServicesErrorShown = true;
            if (Build.VERSION.SDK_INT >= 11) {
                showErrorDialog(playServicesErrorCode);
            } else {
                Log2.error("error code=" + playServicesErrorCode);
            }
        }

        private void showErrorDialog(int errorCode) {

            // getErrorDialog may return null, and then nothing is shown.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 6);
                if (dialog != null) {
                    SupportErrorDialogFragment dialogFragment = SupportErrorDialogFragment.newInstance(dialog);
                    dialogFragment.show(getMainActivity().getSupportFragmentManager(), "tag");
                }
            }
    }

    /**
     * Registers HockeyApp crash reporting; onCreateView calls it for the BETA store.
     */
    private void initCrashReporting() {
        net.hockeyapp.android.CrashManager.register(getActivity(), HostModel.getHockeyAppId());
    }

    /**
     * HockeyApp update check, called on resume in testing builds.
     */
    private void checkForUpdates() {
        net.hockeyapp.android.UpdateManager.register(getActivity(), HostModel.getHockeyAppId());
    }


    /**
     * Call before starting one of the app's own screens: the pause that follows is then counted
     * and keeps GL alive, and the controller is told an external activity is starting.
     */
    public void beginExternalActivity() {
		pendingPauseCount++;
		hostController.onExternalActivity();
	}

	/**
	 * Renders at once through the controller; a missing GL thread is an error.
	 */
	public void requestRender() {
    	if (hostController.glThread == null) throw new RuntimeException ("glThreadController is null");
    	hostController.renderNow();
	}

    /**
     * Result handlers refresh the view by asking for one render.
     */
    private void refreshView() {
        requestRender();
    }

    /**
     * Looks up HttpResponseCache by reflection and flushes the installed cache; no installed cache
     * or any reflection failure does nothing.
     */
    private void flushHttpResponseCache() {
        try
        {
            Object httpCache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
            if (httpCache != null)
            {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(httpCache);
            }
        }
        catch (Exception e) { }
    }


    /**
     * Shown when the host sanity check fails; confirming finishes the activity, since no
     * controller was built.
     */
    private void showStartupError(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(e.getMessage() + "\nProbably your Android software was modified");
        builder.setTitle("YoWindow cannot be launched");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void openDreamSettings() {
    	Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
		IntentUtil.canResolve(getActivity(), intent);
		startActivity(intent);
	}

    /**
     * Null until startLocationTracking has run; kept current by locationDeltaListener.
     */
    public LocationInfo getLocationInfo() {
        return currentLocationInfo;
    }

	/**
	 * Called from handleIntent on the UI thread or from startApp for a parked intent. An intent
	 * without _id is logged and ignored, and a lookup that finds nothing also does nothing. The
	 * alarm starts ringing on the UI thread and the overlay is shown on the GL thread, where the
	 * dismiss listener is attached before show().
	 */
	private void handleAlarmIntent (Intent intent) {
	    if (!intent.hasExtra("_id")) {
            Log2.log("handleAlarmIntent(), alarm intent has NO alarm instance id!!!");
            return;
        }
        long alarmInstanceId = intent.getLongExtra("_id", -1);
        Log2.log("handleAlarmIntentAfterAppStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        alarmInstance = com.android.deskclock.b.b.a(getActivity().getContentResolver(), alarmInstanceId);
        if (alarmInstance != null) {

	        
	        getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlarm(alarmInstance);
				}
	        });
	        hostController.glThread.post(new Runnable() {
				@Override
				public void run() {
                    if (isDestroyed) return;
	        		AlarmOverlay overlay = hostController.getAppView().hud.getAlarmOverlay();
	        		overlay.actionEvent.add(alarmDismissListener);
	        		overlay.show();
				}
	        });
        }
	}

	/**
	 * The broadcast intent is built from alarmInstance before that is cleared. The wake lock is
	 * kept: the screen stays on for one screenOffTimeout, after which alarmTimerListener measures
	 * from the last HUD dismissal.
	 */
	private void dismissAlarm() {
        Log2.log("dismissAlarm()");
		stopAlarmSound();
        Intent dismissIntent = AlarmStateManager.a(getActivity().getApplicationContext(), "DISMISS_TAG", alarmInstance, Integer.valueOf(7));
		alarmInstance = null;
        getActivity().sendBroadcast(dismissIntent);
        if (wakeLock != null) {
        	startAlarmTimer(screenOffTimeout);
        }
	}

	/**
	 * Does nothing without a timer; otherwise stops it and detaches its listener before dropping
	 * it.
	 */
	private void cancelAlarmTimer() {
		if (alarmTimer != null) {
			alarmTimer.stop();
			alarmTimer.onTick.remove(alarmTimerListener);
			alarmTimer = null;
		}
	}

	/**
	 * Cancelling first keeps at most one timer, which fires after delay milliseconds.
	 */
	private void startAlarmTimer(long delay) {
		cancelAlarmTimer();
		alarmTimer = new Timeout(delay, 1);
		alarmTimer.onTick.add(alarmTimerListener);
		alarmTimer.start();
	}


	/**
	 * Unlike dismissAlarm, snoozing releases the wake lock and starts no screen-on timer; the
	 * broadcast is built from alarmInstance before it is cleared.
	 */
	private void snoozeAlarm() {
        Log2.log("snoozeAlarm()");
        releaseWakeLock();
        stopAlarmSound();
        Intent dismissIntent = AlarmStateManager.a(getActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, Integer.valueOf(4));
        alarmInstance = null;
        getActivity().sendBroadcast(dismissIntent);
	}
	
	/**
	 * An alarm whose i_3 value equals the ringtone picker's PICKER_URI is played by a new
	 * SoundAlarmProgram on the app's audio, replacing any program still running; any other goes to
	 * the deskclock call. The AlarmService.a() check is passed to either path, and both set
	 * isAlarmRinging, which stopAlarmSound checks.
	 */
	private void showAlarm(com.android.deskclock.b.b alarmInstance) {
        AppHost.getInstance().tracker.send(new EventBuilder().setCategory("alarmClock").setAction("ring").build());
        boolean serviceRunning = AlarmService.a() != 0;
	    if (RingtonePickerActivity.PICKER_URI.equals(alarmInstance.i_3)) {
            if (alarmProgram != null) alarmProgram.stop();
            alarmProgram = new SoundAlarmProgram(hostController.getAudio());
            alarmProgram.serviceRunning = serviceRunning;
            alarmProgram.ringtone = alarmInstance.i_3;
            alarmProgram.start();
        } else {
            com.android.deskclock.alarms.a.a(getActivity().getApplicationContext(), alarmInstance, serviceRunning);
        }
        isAlarmRinging = true;
	}

	/**
	 * Only a ringing alarm is stopped, through its program or, without one, the deskclock call;
	 * the flag is cleared first, so a second call does nothing.
	 */
	private void stopAlarmSound() {
    	Log2.log("stopAlarmSound(), myIsAlarmRinging=" + isAlarmRinging + ", myAlarmProgram=" + alarmProgram);
        if (isAlarmRinging) {
            isAlarmRinging = false;
            if (alarmProgram != null) {
                alarmProgram.stop();
                alarmProgram = null;
            } else {
                com.android.deskclock.alarms.a.a(getActivity().getApplicationContext());
            }
        }
	}

    /**
     * Result code 4 goes to onSettingsResult, which reads the returned code as a menu action.
     */
    public void openSettings() {
        AppHost.getInstance().tracker.send(new EventBuilder().setCategory("app").setAction("openOptionsActivity").build());
        beginExternalActivity();
        Intent activityIntent = new Intent(getActivity(), SettingsActivity.class);
        activityIntent.setFlags(activityIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(activityIntent, 4);
    }

    /**
     * NaN marks unknown coordinates; the extras are added only when both are known, so without
     * cached location info the radar opens without a position. Results come back as code 10.
     */
    public void openRadar() {
	    double latitude = Double.NaN;
        double longitude = Double.NaN;
        beginExternalActivity();
        if (currentLocationInfo != null) {
            EarthPosition earthPosition = currentLocationInfo.getEarthPosition();
            latitude = earthPosition.getLatitude();
            longitude = earthPosition.getLongitude();
        }

	    Intent intent = new Intent(getActivity(), RadarActivity.class);
	    if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            intent.putExtra("extra_lat", latitude);
            intent.putExtra("extra_long", longitude);
        }
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 10);
    }
	
	/**
	 * Sends the organizer a snapshot of the location manager; the geo-location info is read inside
	 * synchronized(man), and home and geo ids are added only when present. A missing server script
	 * URL is thrown as an error before anything is launched.
	 */
	@MainThread
	public void openLocationOrganizer() {
	    if (YoServer.geti().getServerScriptUrl() == null) {
	        throw new RuntimeException("openLocationOrganizer(), serverScriptUrl is null");
        }

        Intent intent = new Intent();
        LocationManager man = Host.getInstance().getHostModel().getLocationManager();

        intent.putExtra("serverScriptUrl", YoServer.geti().getServerScriptUrl());
        synchronized (man) {
            intent.putExtra("geoLocationInfo", man.getGeoLocationInfo());
        }
        intent.putExtra("selectOnChoice", true);
        intent.putExtra("selectedId", man.getSelectedId());
        intent.putStringArrayListExtra("ids", man.getIds());
        String homeId = man.getHomeId();
        if (homeId != null) {
            intent.putExtra("homeId", homeId);
        }
        intent.putExtra("geoLocationEnabled", man.isGeoLocationEnabled());
        String geoLocationId = man.getLastGeoLocationId();
        if (geoLocationId != null) {
            intent.putExtra("geoLocationId", geoLocationId);
        }
        intent.setClass(getActivity(), LocationOrganizerActivity.class);
        beginExternalActivity();
        startActivityForResult(intent, 1);
	}
	
	/**
	 * Rebuilds the location list from the organizer's answer. A null intent changes nothing; null
	 * ids return after geo-location was already switched; an id without LocationInfo throws.
	 */
	@UiThread
	public void onLocationOrganizerResult(int resultCode, Intent intent) {
        if (intent != null) {
            String selectedId = intent.getStringExtra("selectedId");
            LocationManager man = Host.getInstance().getHostModel().getLocationManager();
            if (selectedId == null) selectedId = man.getSelectedId();
            String homeId = intent.getStringExtra("homeId");
            man.setGeoLocationEnabled(intent.getBooleanExtra("geoLocationEnabled", false));
            ArrayList<String> ids = intent.getStringArrayListExtra("ids");
            if (ids == null) return;
            man.clear();
            for (String id : ids) {
                LocationInfo info = LocationInfoCollection.geti().get(id);
                if (info == null) {
                    throw new RuntimeException("LocationInfo not found, id=" + id);
                }
                man.add(id);
            }
            
            // Home or a listed id stays selected; if the old selection was removed, the first
            // remaining id is chosen; with an empty list only an error is logged and the selection
            // is left alone.
            if (Location.ID_HOME.equals(selectedId) || man.have(selectedId)) man.setSelectedId(selectedId);
            else if (man.getIds().size() != 0) man.setSelectedId(man.getIds().get(0));
            else Log2.error("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");


            man.setHomeId(homeId);
            GeoLocationInfo location = (GeoLocationInfo)intent.getSerializableExtra("geoLocationInfo");
            synchronized (man) {
                man.getGeoLocationInfo().read(location);
            }
            man.apply();
            updateSystemUi();
            hostController.getSceneController().updateScene();
            // A ManualTask is run on the scene's task runner, and the refresh, posted one
            // main-loop turn later through mainHandler and then the GL thread, is the only place
            // that marks it done. Both GL blocks skip their work while the controller is busy.
            final ManualTask task = new ManualTask();
            task.start();
            hostController.glThread.post(new Runnable() {
                @Override
                public void run() {
                	if (hostController.isBusy()) return;
                    hostController.getSceneController().getTaskRunner().run(task, true);
                }
            });
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hostController.glThread.post(new Runnable() {
                        @Override
                        public void run() {
                        	if (hostController.isBusy()) return;
                            hostController.refresh(true);
                            task.done();
                        }
                    });
                }
            });
        }
    }
	/**
	 * query may be null. Without a location server URL the method returns before
	 * beginExternalActivity, so no pause is counted for a screen that never opens. Results arrive
	 * as request code 2.
	 */
	public void openLocationSearch(String query, boolean initialHomeSearch) {
		Intent activityIntent = new Intent(getActivity(), LocationSearchActivity.class);
		activityIntent.setFlags(activityIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activityIntent.setAction(Intent.ACTION_SEARCH);
		activityIntent.putExtra(SearchManager.QUERY, query);
        String server = YoServer.geti().locationServerUrl;
        if (server == null) {
            Log2.warning("locationServerUrl is null, skipped");
            return;
        }
        activityIntent.putExtra("extraServerUrl", server);
        activityIntent.putExtra("extraLanguage", Strings.getServerLanguage(Strings.getLocale()));
        activityIntent.putExtra("initialHomeSearch", initialHomeSearch);
		beginExternalActivity();
        startActivityForResult(activityIntent, 2);
	}
	
	/**
	 * A found id becomes the home location and the selection, and geo-location is switched off. In
	 * initial-home mode the outcome is counted, and a found location gets the village landscape
	 * id.
	 */
	@UiThread
	public void onLocationSearchResult(int resultCode, Intent intent) {
	    String id = null;
	    String name = null;
        boolean initalHomeSearch = false;
        if (intent != null) {
            id = intent.getStringExtra("extraLocationId");
            name = intent.getStringExtra("extraName");
            initalHomeSearch = intent.getBooleanExtra("initialHomeSearch", false);
        }
	    if (initalHomeSearch) {
            AppHost.getInstance().tracker.send(new EventBuilder()
                    .setCategory("firstTime")
                    .setAction("manualLocationSearchResult")
                    .setLabel(id != null ? "yes" : "no")
                    .build());
	        if (id != null) {
	            LocationInfo info = LocationInfoCollection.geti().get(id);
                info.setLandscapeId("com.yowindow.village");
            }
        }
        if (id != null) {
            LocationManager man = Host.getInstance().getHostModel().getLocationManager();
            man.setSelectedId(Location.ID_HOME);
            man.setHomeId(id);
            man.setGeoLocationEnabled(false);
            man.apply();
        }
        updateSystemUi();
	}

    /**
     * Passes favorite landscape ids and the current one; editing is offered when the displayed
     * landscape is editable, and the gallery and camera discovery flag when the sky eraser guide
     * step is waiting with its highlight on. The activity starts on the UI thread with request
     * code 3.
     */
    @MainThread
    public void openLandscapeOrganizer() {
        Intent intent = new Intent();
        AppHost.getInstance().firebaseAnalytics.logEvent("open_landscape_organizer", new Bundle());
        intent.putStringArrayListExtra("ids", Host.getInstance().getHostModel().getFavoriteLandscapes().getIds());
        String id = hostController.getLocationController().getLocation().getInfo().getLandscapeId();
        intent.putExtra("selectedLandscapeId", id);
        if (hostController.getAppView().hud.stage.getLandscape().info.isEditable()) {
            intent.putExtra("extra_edit_enabled", true);
            intent.putExtra("extra_current_landscape", id);
        }
        GuideTask guideTask = guideController.getCurrentStep();
        if (guideTask instanceof SkyEraserGuide) {
            SkyEraserGuide intro = (SkyEraserGuide)guideTask;
            if (intro.isDiscoveryPending() && intro.isHighlightActive()) {

                intent.putExtra("extra_gallery_and_camera_buttons_discovery", true);
            }
        }
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beginExternalActivity();
                startActivityForResult(intent, 3);
            }
        });
    }

    /**
     * A null intent changes nothing. Otherwise an active sky eraser guide is told about discovery;
     * a missing discovery extra counts as true, so onDismissed receives false. A selected
     * landscape is set on the GL thread and reloaded when forced or when its id is not a registry
     * id; the scene is updated only for unmodified landscapes.
     */
    @MainThread
    public void onLandscapeOrganizerResult(int resultCode, Intent intent) {
        if (intent == null) return;
        // 10 - open the picture preview in the sky eraser
        if (resultCode == 10) {
            String landscapeId = hostController.getAppView().hud.stage.getLandscape().info.getLandscapeId();
            startActivityForResult(SkyEraserActivity.createIntent(getActivity(), landscapeId), 8);
            return;
        }
        boolean modified = intent.getBooleanExtra("extra_landscape_modified", false);
        GuideTask guideTask = guideController.getCurrentStep();
        if (guideTask instanceof SkyEraserGuide) {
            SkyEraserGuide task = (SkyEraserGuide)guideTask;
            if (task.isHighlightActive()) {
                boolean discovery = intent.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);
                task.onDismissed(!discovery);
            }
        }
        final String landscapeId = intent.getStringExtra("selectedLandscapeId");

        if (landscapeId != null) {
            GeneralPrefs.markLandscapeChanged();
            final boolean known = LandscapeRegistry.isYowindowId(landscapeId);
            hostController.glThread.post(new Runnable() {
                @Override
                public void run() {
                    boolean resetRequired = LibFlags.forceLandscapeReload || !known;
                    hostController.setLandscape(landscapeId, resetRequired, modified);
                }
            });
        }

        if (!modified) {
            hostController.getSceneController().updateScene();
        }
    }
		
	/**
	 * id is the location as listed, requestedId the one it resolves to. canDelete example: a
	 * non-geo home whose resolved id is also in the list can be deleted, as can any other listed
	 * location; a home not in the list, or any geo-location, cannot.
	 */
	public void openLocationProperties() {
		LocationManager man = Host.getInstance().getHostModel().getLocationManager();
		Location location = hostController.getLocationController().getLocation();
		String id = location.getId();
		String requestedId = location.getResolvedId();
		boolean isNight = location.isNightAtGmt(Clock.now());
		Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", requestedId);
		intent.putExtra("defaultCurrentProviderId",
				man.resolveCurrentProviderId(id));
		intent.putExtra("defaultForecastProviderId",
				man.resolveForecastProviderId(id));
		intent.putExtra("isGeoLocation", location.isGeoLocation());
		intent.putExtra("isNight", isNight);
		synchronized (man) {
			intent.putExtra("canDelete", !location.isGeoLocation() && (!location.isHome() || man.have(requestedId)));
			intent.putExtra("geoLocationInfo", man.getGeoLocationInfo());
		}
		beginExternalActivity();
        startActivityForResult(intent, 9);
	}
	
	private void onLocationPropertiesResult(Intent intent) {
        // The scene is updated for any result, cancelled ones included. A deleted location is
        // removed; otherwise geo info is copied back for the geo-location, the manager is
        // invalidated and applied, and the controller refreshes on the GL thread.
        hostController.getSceneController().updateScene();
        if (intent != null) {
        	LocationManager man = Host.getInstance().getHostModel().getLocationManager();
        	String id = intent.getStringExtra("id");
        	if (intent.getBooleanExtra("isDeleted", false)) {
        		man.remove(id);
			}
			else {
				if (intent.getBooleanExtra("isGeoLocation", false)) {
					GeoLocationInfo location = (GeoLocationInfo)intent.getSerializableExtra("geoLocationInfo");
					synchronized (man) {
						man.getGeoLocationInfo().read(location);
					}
				}
                man.invalidate();
        		man.apply();
				hostController.glThread.post(new Runnable() {
					
					@Override
					public void run() {
						hostController.refresh(true);
					}
				});
			}
		}
    }

    /**
     * Only an OK result with data counts: the photo counter and user property are updated,
     * returned sky eraser parameters are saved for the next openSkyEraser, and the landscape named
     * by the data string is previewed only when the result says it was updated.
     */
    private void onPhotoResult(int resultCode, Intent intent) {
        if (intent != null && resultCode == Activity.RESULT_OK) {
            GeneralPrefs.incrementPhotoCount();
            AppHost.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");
            if (intent.hasExtra("extra_params")) {
                Bundle params = intent.getBundleExtra("extra_params");
                new SkyEraserParams().save(params);
            }
            final String landscapeId = intent.getDataString();
            if (intent.getBooleanExtra("param_landscape_updated", false)) {
                hostController.glThread.post(new Runnable() {
                    @Override
                    public void run() {
                        YoStage stage = hostController.getAppView().hud.stage;
                        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeId);
                        task.preview = true;
                        hostController.getSceneController().getTaskRunner().run(task, true);
                    }
                });
            }
        }
    }

    /**
     * Sends launch analytics from onCreateView: screen view, geo-location on or off, the home
     * location's weather providers and station, the landscape category, sound on or off, and an
     * alarm event when any configured alarm is enabled.
     */
    @UiThread
	private void sendLaunchAnalytics() {
        Tracker tracker = AppHost.getInstance().tracker;
        tracker.setScreenName("App");
        tracker.send(new AppViewBuilder().build());

        boolean isGeoLocationEnabled = Host.getInstance().getHostModel().getLocationManager().isGeoLocationEnabled();
        tracker.send(new EventBuilder()
				.setCategory("geoLocation")
				.setAction(isGeoLocationEnabled ? "on" : "off")
				.build());
        // Provider, station and landscape-selected events use the id from resolveHomeId and are
        // skipped when it has no LocationInfo.
        String selectedId = Host.getInstance().getHostModel().getLocationManager().resolveHomeId();
        LocationInfo info = LocationInfoCollection.geti().get(selectedId);
        if (info != null) {
            tracker.send(new EventBuilder()
                    .setCategory("weather")
                    .setAction("currentProvider")
                    .setLabel(info.getCurrentProviderId())
                    .build());

            tracker.send(new EventBuilder()
                    .setCategory("weather")
                    .setAction("forecastProvider")
                    .setLabel(info.getForecastProviderId())
                    .build());
            if (info.getStationInfo() != null) {
                tracker.send(new EventBuilder()
                        .setCategory("weather")
                        .setAction("station")
                        .build());
            }
			tracker.send(new EventBuilder()
					.setCategory("state")
					.setAction("landscapeSelected")
					.setLabel(GeneralPrefs.isLandscapeSelected() ? "on" : "off")
					.build());

        }
        String landscapeId = Host.getInstance().getHostModel().resolveLandscapeId(Location.ID_HOME);
        if (landscapeId != null) {
            // Landscapes not in the plugin list and not empty count as pictures; those whose id
            // is on the landscape server get their own category.
            boolean zipped = landscapeId.startsWith(YoServer.geti().getLandscapeServerUrl());
            boolean known = Arrays.asList(LandscapeRegistry.pluginIds).indexOf(landscapeId) != -1;
            boolean picture = !known && landscapeId != null && !ExceptionUtil.equal(landscapeId, "");
            // Example: a plugin id is reported as itself; an unknown id on the landscape server
            // gets the zipped picture category; any other non-empty unknown id gets picture.
            String category = landscapeId;
            if (picture) {
                category = zipped ? "picture_examplesoft" : "picture";
            }
            tracker.send(new EventBuilder()
                    .setCategory("Landscapes")
                    .setAction(category)
                    .build());
            // Launch counts above 30 add a second landscape event, and zipped pictures also report
            // the location id with the landscape id.
            if (GeneralPrefs.getLaunchCount() > 30) {
                tracker.send(new EventBuilder()
                    .setCategory("Landscapes 30+ launches")
                    .setAction(category)
                    .build());
                if (picture && zipped) {
                    tracker.send(new EventBuilder()
                        .setCategory("Examplesoft landscape locations 30+ launches")
                        .setAction(selectedId)
                        .setLabel(landscapeId)
                        .build());
                }
            }
            AppHost.getInstance().firebaseAnalytics.setUserProperty("landscape", category);
        }
        boolean hasAlarm = false;

        boolean isSoundEnabled = SoundPrefs.getVolume() > 0;
        tracker.send(new EventBuilder()
                .setCategory("Sound")
                .setAction(isSoundEnabled ? "on" : "off")
                .build());

        // Walks every alarm under alarmClock/alarms; one enabled value of 1 is enough, and no
        // names means no alarm event.
        JSONObject alarms = JsonUtil.getObject(Options.getInstance().getJson(), "alarmClock/alarms");
        if (alarms != null && alarms.names() != null) {
            JSONArray names = alarms.names();
            int count = names.length();
            for (int i = 0; i < count; i++) {
                JSONObject alarm = JsonUtil.getObject(alarms, (String) JsonUtil.get(names, i));
                // check at least one alarm "enabled"
                if (JsonUtil.getInt(alarm, "enabled") == 1) {
                    hasAlarm = true;
                }
            }
        }
        if (hasAlarm) {
            tracker.send(new EventBuilder()
                    .setCategory("alarmClock")
                    .setAction("enabled")
                    .build());
        }
    }

    /**
     * Only one pinner lives at a time: the previous one is released first.
     */
    public void showWidgetPicker() {
        if (widgetPinner != null) widgetPinner.release();

        widgetPinner = new WidgetPinner(this);
        widgetPinner.showPicker();
    }

    public void openOrganizer() {
        // The listener removes itself on the first onReady, so each call renders once when the
        // organizer is ready.
        organizerController.onReady.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                organizerController.onReady.remove(this);
                refreshView();
            }
        });
        // start() opens the location organizer, which calls beginExternalActivity() itself.
        organizerController.start();
    }
	
	/**
	 * Builds a diagnostics mail: the subject packs version, f when the full version is active or u
	 * otherwise, device, Android release, location id and name, then flags, launch count,
	 * landscape, coordinates and server; the body holds time zone data, screen data, the captured
	 * log when enabled and the options JSON.
	 */
	public void sendDetailedReport() {
		String version;
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
			Log2.error(e);
		}
		String locationId = getHostController().getLocationController().getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String cityName = info.getName();
		String title = Strings.get("Android detailed report");
		title = title + " " + version + (Host.getInstance().getHostModel().getHostState().isFullVersion() ? "f" : "u") + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + locationId + " " + cityName;
		if (isOnSdCard()) {
			title = title + " SD";
		}
		if (!NotificationSettings.isPushEnabled() || !NotificationSettings.isSyncEnabled()) {
			title = title + " !t";
		}
        title += " n=" + GeneralPrefs.getLaunchCount();
		String landscapeId = info.getLandscapeId();
		// The village landscape is left out; other landscapes without registered info are named
		// picture landscape.
		if (landscapeId != null && !ExceptionUtil.equal(landscapeId, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			title = title + " " + (landscapeInfo != null ? landscapeInfo.getName() : "picture landscape");
		}
		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		if (manager.isGeoLocationEnabled()) {
			GeoLocationInfo location = manager.getGeoLocationInfo();
			// Locale.US keeps a dot as the decimal mark, e.g. 12.3456,-65.4321, whatever the
			// device language.
			title = title + " " + String.format(Locale.US, "%.4f", location.getLatitude()) + "," + String.format(Locale.US, "%.4f", location.getLongitude());
		}
		title = title + " " + YoServer.geti().getServerName();
		String text = "";
		
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Minutes with the sign of Date.getTimezoneOffset: at UTC+3 without DST, ZONE_OFFSET
		// 10800000 ms gives -180.
		long calendarTimezoneOffset = - (long) ((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000.0f);
		long calendarDstOffset = - (long) (calendar.get(Calendar.DST_OFFSET) / 60000.0f);
		
		TimeFormatter timeFormat = AppHost.getInstance().getTimeFormatter();
		Date now = Clock.now();
		Clock.toLocal(now, info.getTimeZone());
		String timeLabel = timeFormat.format(now, false, true);
		// Minute of the hour taken from now after the JVM zone offset is removed, appended to the
		// label as label:min.
		String min = "" + ((int)Math.floor(((now.getTime() - now.getTimezoneOffset() * 60000) / 60000)) % 60);
		text += "\nstore=" + StoreConfig.store +
		"\nserverUrl=" + YoServer.geti().getServerUrl() +
		"\n\ndpi=" + LibFlags.dpi + ", dpiId=" + LibFlags.dpiIds[LibFlags.dpiIndex] + ", screen: " + LibFlags.getScreenWidth() + "x" + LibFlags.getScreenHeight() +
		"\n\n(new Date()).getTimeZoneOffset()=" + (new Date()).getTimezoneOffset() +
		"\ncalendarTimezoneOffset=" + calendarTimezoneOffset + 
		"\ncalendarDstOffset=" + calendarDstOffset + 
		"\ngmtCorrection=" + Clock.getGmtCorrection() +
		"\nnew Date()=" + new Date() + 
		"\ntoGMTString()=" + (new Date()).toGMTString() +
		"\ntoLocalString()=" + (new Date()).toLocaleString() +
		"\ntime label=" + timeLabel + ":" + min +
		"\n\n";


		 if (Log2.isLogCaptureEnabled) {
			 text += "\nlog...\n" + Log2.capturedLog;
		 }

        text += JsonUtil.formatJson(Options.getInstance().getJson());


		// ACTION_SENDTO with a mailto: Uri limits the choice to mail apps.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType("message/rfc822");
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@examplesoft.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);

		try {
		    // The chooser itself always starts, so a missing mail app is found beforehand.
		    if (!IntentUtil.canResolve(getActivity(), emailIntent)) throw new ActivityNotFoundException();
		    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
		    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * The redeem helper is created on first use and reused.
	 */
	public void openPickerDialog() {
        if (pickerController == null) pickerController = new RedeemCode(this);
        pickerController.showRedeemDialog();
	}

    /**
     * On API 23 and later a missing GET_ACCOUNTS permission is requested with code 3 and restoring
     * continues from onRequestPermissionsResult; otherwise restoring starts here.
     */
    @SuppressLint("NewApi")
    public void requestAccounts() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 3);
                return;
            }
        }
        if (permissionHelper == null) permissionHelper = new RestorePurchases(this);
        permissionHelper.restorePurchases();
    }

    public StateController getStateController() {
        return stateController;
    }

    public LandscapeShare getLandscapeShare() {
        return landscapeShare;
    }

    public HostUiController getHostUiController() {
        return hostUiController;
    }

    /**
     * The saved volume, or 0 while isPaused is set; before the controller exists or after it is
     * gone nothing happens.
     */
    public void applyVolume() {
        float volume = SoundPrefs.getVolume();
        if (isPaused) volume = 0f;
        if (hostController != null) hostController.getAudio().setVolume(volume);
    }

    /**
     * Keeps one app index action for the selected location. It must run on the main thread; an
     * unresolved id or missing info skips it, and the same id as last time keeps the running
     * action. Otherwise the old action ends before the new one starts; for id 42 both the app Uri
     * and the web Uri carry location_id=42.
     */
    @MainThread
    private void updateAppIndex() {
        if (Thread.currentThread() != AppHost.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not a main thread");
        LocationManager man = Host.getInstance().getHostModel().getLocationManager();
        String locationId = man.resolveId(man.getSelectedId());
        if (locationId == null) return;
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info == null) {
            Log2.error("info missing for locationId=" + locationId + ", skipped");
            return;
        }
        if (ExceptionUtil.equal(lastIndexedLocationId, locationId)) return;
        if (indexAction != null) {
            AppIndex.AppIndexApi.end(apiClient, indexAction);
            indexAction = null;
        }
        lastIndexedLocationId = locationId;

        String name = Strings.get("Weather") + " " + info.getName();
        Uri appUri = Uri.parse(
                "android-app://" + hostController.getContext().getPackageName() +
                "/http/weather.example/weather?location_id=" + locationId);
        indexAction = Action.newAction(
                Action.TYPE_VIEW,
                name,
                Uri.parse("http://weather.example/weather.php?location_id=" + locationId),
                appUri);

        AppIndex.AppIndexApi.start(apiClient, indexAction);
    }

    /**
     * Ends the running action; with none, only a warning is logged.
     */
    private void endAppIndex() {
        if (indexAction == null) {
            Log2.warning("myAppIndexAction is null");
            return;
        }

        AppIndex.AppIndexApi.end(apiClient, indexAction);
        indexAction = null;
    }

    /**
     * EXTRA_REFERRER is preferred; otherwise the EXTRA_REFERRER_NAME string is parsed, and a parse
     * failure leaves null.
     */
    private Uri getReferrer(Intent intent) {
        Uri referrer = (Uri) intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrer == null) {
            String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
            if (referrerName != null) {
                try {
                    referrer = Uri.parse(referrerName);
                } catch (ParseException e) {
                }
            }
        }
        return referrer;
    }

    /**
     * While paused the share is deferred, and onResume then calls landscapeShare.share() directly.
     */
    public void share() {
        if (isPaused) {
            pendingStorageShare = true;
        } else {
            requestStorageThenShare();
        }
    }

    /**
     * A refusal shows the rationale dialog, whose Retry calls share() again.
     */
    private void requestStorageThenShare() {
        requestStoragePermission(new PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (!result) {
                    showStorageRationale();
                } else {
                    getLandscapeShare().share();
                }
            }
        });
    }

    /**
     * Below API 23 storage is granted at install, so the callback gets true at once. Otherwise a
     * granted permission answers true; a missing one stores the callback and requests code 2,
     * whose answer arrives through notifyStoragePermission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestStoragePermission(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < 23) {
            callback.onResult(true);
            return;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
        } else {
            storagePermissionCallback = callback;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * The callback is cleared after use, so each request gets one result; a result without one
     * (the request came from an earlier instance of the fragment) is dropped.
     */
    private void notifyStoragePermission(boolean result) {
        if (storagePermissionCallback == null) return;
        storagePermissionCallback.onResult(result);
        storagePermissionCallback = null;
    }

    /**
     * Cancel only closes the dialog; Retry runs share() again, which may request the permission
     * once more.
     */
    public void showStorageRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = Strings.get(Strings.get("Share"));
        String message = Strings.get("YoWindow requires a permission to store an image file before sharing it.");
        builder.setMessage(message)
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(Strings.get("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(Strings.get("Retry"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        share();
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the store page from HostModel's default store URL.
     */
    public void openStorePage() {
        openStorePage(HostModel.getStoreUrl());
    }

    /**
     * Without an app to view the store URL, the Play Store web page for yo.app is opened instead.
     */
    private void openStorePage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // fallback
            intent = new Intent(Intent.ACTION_VIEW);
            url = "https://play.google.com/store/apps/details?id=yo.app";
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Builds the same subject as sendDetailedReport plus current provider and station ids, but the
     * body only asks the user for details, with a language note when the server language is
     * neither en nor ru.
     */
    public void sendSupportEmail() {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
            Log2.error(e);
        }
        String locationId = getHostController().getLocationController().getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        String cityName = info.getName();
        String title = Strings.get("YoWindow Report");
        title = title + " " + version + (Host.getInstance().getHostModel().getHostState().isFullVersion() ? "f" : "u") + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + locationId + " " + cityName;
        if (info.getCurrentProviderId() != null) {
            title += " current=" + info.getCurrentProviderId();
        }
        if (info.getStationInfo() != null) {
            title += " station=" + info.getStationInfo().getId();
        }
        title += " " + YoServer.geti().getServerName();
        if (isOnSdCard()) {
            title = title + " SD";
        }
        if (!NotificationSettings.isPushEnabled() || !NotificationSettings.isSyncEnabled()) {
            title = title + " !t";
        }
        title += " n=" + GeneralPrefs.getLaunchCount();
        String landscapeId = info.getLandscapeId();
        if (landscapeId != null && !ExceptionUtil.equal(landscapeId, "com.yowindow.village")) {
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
            title += " " + (landscapeInfo != null ? landscapeInfo.getName() : "picture landscape");
        }
        LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
        if (manager.isGeoLocationEnabled()) {
            GeoLocationInfo location = manager.getGeoLocationInfo();
            title += " " + String.format(Locale.US, "%.4f", location.getLatitude()) + "," + String.format(Locale.US, "%.4f", location.getLongitude());
        }
        String text = Strings.get("YoWindow Weather");
        text += "\n" + Strings.get("What exactly went wrong?") + " " + Strings.get("We need a maximum of details.") + "\n";
        String language = Strings.getServerLanguage(Strings.getLocale());
        if (!ExceptionUtil.equal(language, "en") && !ExceptionUtil.equal(language, "ru")) {
            text += "We speak English and Russian.\n";
        }

        text += "\n";

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@examplesoft.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            if (!IntentUtil.canResolve(getActivity(), emailIntent)) throw new ActivityNotFoundException();
            startActivity(Intent.createChooser(emailIntent, Strings.get("Send mail") + "..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Main-thread only. Bars are hidden for the fullscreen preference or a visible debug panel.
     * setSystemUiVisibility replaces the whole flag set, so with the FPS counter shown the view
     * ends up with only SYSTEM_UI_FLAG_FULLSCREEN, replacing what setImmersiveUi set.
     */
    public void updateSystemUi() {
        if (Thread.currentThread() != AppHost.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        applySystemUiFlags(GeneralPrefs.isFullScreen() || DebugOptions.isPanelVisible());
        if (DebugOptions.isFpsCounterShown()) rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * API 19 and later use view flags; older versions toggle FLAG_FULLSCREEN on the window, and
     * the unhide branch also clears FORCE_NOT_FULLSCREEN through the setFlags mask.
     */
    private void applySystemUiFlags(boolean hide) {
        if (Build.VERSION.SDK_INT >= 19) {
            setImmersiveUi(hide);
        } else {
            if (hide) {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }

    /**
     * Examples: not immersive and not hiding gives FULLSCREEN plus LAYOUT_FULLSCREEN, hiding the
     * status bar; immersive and not hiding gives 0, showing both bars; hiding adds the navigation
     * flags and IMMERSIVE, so a swipe brings the bars back until the flags are set again.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setImmersiveUi(boolean hide) {
        int uiOptions = 0;

        if (!GeneralPrefs.isImmersive()) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (hide) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        rootLayout.setSystemUiVisibility(uiOptions);
    }

    /**
     * Posted to the GL thread; starts the scene animator only when isReady() is false.
     */
    public void resetLandscapeIfIdle() {
        getHostController().glThread.post(new Runnable() {
            @Override
            public void run() {
                if (!isReady()) getHostController().getSceneController().getAnimator().start();
            }
        });

    }

    /**
     * True when the package is installed on external storage; a lookup failure is logged and
     * counts as false.
     */
    public boolean isOnSdCard() {
        boolean result = false;
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log2.error(e);
        }
        return result;
    }

    /**
     * Shows the redeem outcome; dismissing reapplies the system bar flags.
     */
    private void showUnlockResult(boolean success) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = success ? Strings.get("Full Version privilege granted.") + "\n" + Strings.get("Advertising removed, no limitations.") : Strings.get("Unexpected code");
        builder.setMessage(message);
        builder.setTitle("YoWindow");

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateSystemUi();
            }
        });
        dialog.show();
    }

    @Override
    public MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    /**
     * The AppController is handed out through its YoApp type; null before onCreateView and after
     * onDestroy.
     */
    public YoApp getHostController() {
        return hostController;
    }

    public LocationController getLocationController() {
        return getHostController().getLocationController();
    }
    public GuideController getGuideController() {
        return guideController;
    }

    /**
     * Built on first request and reused.
     */
    public MainMenu getMainMenu() {
        if (mainMenu == null) mainMenu = new MainMenu(this);
        return mainMenu;
    }
}
