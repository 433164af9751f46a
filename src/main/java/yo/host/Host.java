/*
 * Builds the app-wide objects once per process in onCreate and hands them out through the static
 * instance. Start-up stops early with sanityCheckError when there is no files folder. A
 * RuntimeException while building is kept in startupError, and the getters for anything not yet
 * built return null. Lifecycle callbacks count started activities for isVisible, and configuration
 * changes are passed on to the orientation listeners.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import rs.lib.AppHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.service.OngoingNotificationService;
import yo.host.model.HostModel;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.Options;
import yo.host.service.ServiceHelper;
import yo.lib.model.server.YoServer;
import yo.widget.WidgetManager;

/**
 * The Application: sets up the library host and the host model and loads the settings file.
 * A failure during that start is kept in startupError; screens and services test it first.
 */
public class Host extends Application {
    public interface OrientationListener {
        void onOrientationChanged(boolean isPortrait);
    }

    private static Host instance;

    /**
     * The platform failed the start-up checks; the app shows why instead of the scene.
     */
    public Exception sanityCheckError;
    public Exception startupError;

    private HostModel myHostModel;
    private WidgetManager myWidgetManager;
    private ServiceHelper myServiceHelper;
    private ArrayList<OrientationListener> myOrientationListeners = new ArrayList<>();
    private int myStartedActivityCount;

    public static Host getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because HostModel and HostState call Host.getInstance() while they are being
        // constructed.
        instance = this;
        // Registered before the files check, so the started-activity count is kept even when
        // start-up is cut short.
        registerActivityLifecycleCallbacks(myActivityCallbacks);
        if (getFilesDir() == null) {
            sanityCheckError = new Exception("The app's files folder is not available");
            return;
        }
        try {
            new AppHost(this);
            myHostModel = new HostModel();
            myServiceHelper = new ServiceHelper();
            myWidgetManager = new WidgetManager(this);
            Options options = Options.getInstance();
            // options.json in the files folder; the path is set before load so that load reads
            // this file.
            options.filePath = new File(getFilesDir(), "options.json").getAbsolutePath();
            options.load();
            YoServer.geti().setServerUrl(DebugOptions.getServerUrl());
            options.listenForChanges();
            // From now on each options change reapplies the ongoing notification settings and
            // refreshes all widgets through myOptionsListener.
            options.onChange.add(myOptionsListener);
            OngoingNotificationService.applySettings(this);
        }
        catch (RuntimeException e) {
            // Only RuntimeException is caught, and the steps after the failing one are skipped: a
            // failing load, for example, leaves the server URL unset here and no options listener
            // added.
            Log2.error(e);
            startupError = e;
        }
    }

    public HostModel getHostModel() {
        return myHostModel;
    }

    public WidgetManager getWidgetManager() {
        return myWidgetManager;
    }

    public ServiceHelper getServiceHelper() {
        return myServiceHelper;
    }

    /**
     * True while one of the app's activities is started.
     */
    public boolean isVisible() {
        // Start and stop calls overlap when switching screens: A started (1), B started (2), A
        // stopped (1), so the app stays visible throughout.
        return myStartedActivityCount > 0;
    }

    public void addOrientationListener(OrientationListener listener) {
        myOrientationListeners.add(listener);
    }

    public void removeOrientationListener(OrientationListener listener) {
        myOrientationListeners.remove(listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, undefined included, counts as portrait.
        boolean isPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        // Iterates a copy, so a listener may add or remove listeners while being notified without
        // breaking the loop.
        for (OrientationListener listener : new ArrayList<>(myOrientationListeners)) {
            listener.onOrientationChanged(isPortrait);
        }
    }

    private EventListener myOptionsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            OngoingNotificationService.applySettings(Host.this);
            myWidgetManager.updateAll();
        }
    };

    private ActivityLifecycleCallbacks myActivityCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            myStartedActivityCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            myStartedActivityCount--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
