package yo.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import rs.lib.event.Event;
import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;

import yo.app.hud.TextPanel;
import yo.app.location.LocationController;
import yo.app.view.AppView;
import yo.app.view.SceneController;
import yo.host.Host;
import yo.host.parallax.ParallaxSource;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.YoStageLandscapeSelectTask;

/**
 * The app inside a fragment: the location it shows, the scene (stage, landscape, animator) and
 * the view with the HUD. The stage's thread (glThread) is the main thread; a frame draws the
 * stage through its renderer.
 * onStartup: the landscape and the HUD are on the stage; onFirstFrame: the first frame is drawn;
 * onAppReady: right after it, the app can be used.
 */
public class YoApp {
	/**
	 * The main thread's controller; null after dispose.
	 */
	public ThreadController glThread;
	public final EventDispatcher onStartup = new EventDispatcher();
	public final EventDispatcher onFirstFrame = new EventDispatcher();
	public final EventDispatcher onAppReady = new EventDispatcher();
	protected final Fragment myFragment;
	private final int myMode;
	private final Audio myAudio = new Audio();
	private final UiState myUiState = new UiState();
	private LocationController myLocationController;
	private SceneController mySceneController;
	private ParallaxSource myParallaxSource;
	private AppView myAppView;
	private boolean myIsFirstFrameDrawn;
	private boolean myIsGlReleased;
	private boolean myIsDisposed;

	/**
	 * Another location shows its landscape.
	 */
	private final EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta) ((EventData) event).data;
			// Only a switch to another location changes the landscape, and only once the HUD
			// exists.
			if (!delta.switched || myAppView.hud == null) return;
			// With no reset and no modification, the landscape that is already shown is not loaded
			// again.
			setLandscape(Host.getInstance().getHostModel().resolveLandscapeId(myLocationController.getLocation().getResolvedId()), false, false);
		}
	};

	private final EventListener onAnimatorTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Every animator tick draws one frame on this thread.
			renderNow();
		}
	};

	/**
	 * Mode 0 is the app; 1 adds the search icon to the location button; 2 hides the landscape and
	 * "more" buttons.
	 */
	public YoApp(Fragment fragment, int mode) {
		myFragment = fragment;
		myMode = mode;
	}

	public void init() {
		glThread = ThreadControllers.getInstance().getMainController();
		myLocationController = new LocationController(getLocationManager());
		mySceneController = new SceneController(myLocationController.getLocation());
		// Removed again in dispose; keep the two paired.
		mySceneController.getAnimator().onTick.add(onAnimatorTick);
		mySceneController.setParallaxSource(myParallaxSource = new ParallaxSource(getContext()));
		// Removed again in dispose; keep the two paired.
		myLocationController.getLocation().onChange.add(onLocationChange);
		myAppView = new AppView(this);
	}

	public void attachView(ViewGroup parent) {
		parent.addView(myAppView.hudView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void dispose() {
		// Set first, so isDisposed is already true while the parts are torn down.
		myIsDisposed = true;
		// Listeners go before their sources are torn down, so no tick draws a disposed stage.
		mySceneController.getAnimator().onTick.remove(onAnimatorTick);
		myLocationController.getLocation().onChange.remove(onLocationChange);
		myAppView.dispose();
		mySceneController.detach();
		// The stage goes only after the scene controller is detached from it.
		myAppView.getStage().dispose();
		myLocationController.dispose();
		glThread = null;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	/**
	 * The view calls it when the landscape and the HUD are on the stage.
	 */
	public void onViewReady() {
		// onStartup listeners run before location updates and rendering start.
		onStartup.dispatch(null);
		start();
	}

	public void start() {
		myLocationController.setAutoUpdate(true);
		resumeRendering();
	}

	public void stop() {
		myLocationController.setAutoUpdate(false);
		pauseRendering();
	}

	/**
	 * Needs no HUD, so stop works at any time after init.
	 */
	public void pauseRendering() {
		mySceneController.getAnimator().stop();
		myParallaxSource.stop();
	}

	public void resumeRendering() {
		// Before the view has its HUD there is nothing to draw.
		if (myAppView.hud == null) return;
		// After releaseGl the renderer rebuilds its surface before the scene wakes up and the
		// animator runs.
		if (myIsGlReleased) {
			myIsGlReleased = false;
			myAppView.getRenderer().onSurfaceCreated();
			mySceneController.releaseSleep();
		}
		mySceneController.getAnimator().start();
		myParallaxSource.start();
	}

	/**
	 * The scene stops playing until the GL context is back.
	 */
	public void pauseGl() {
		mySceneController.requestSleep();
	}

	/**
	 * The GL context goes with the pause; textures are loaded again on resume.
	 */
	public void releaseGl() {
		// Only a flag: the work happens on the next resumeRendering.
		myIsGlReleased = true;
	}

	/**
	 * Another activity opens over the app: no frames until it comes back.
	 */
	public void onExternalActivity() {
		// Location updates keep running; only the frames stop.
		pauseRendering();
	}

	/**
	 * True when the host went to the background before this pause (no activity of it started).
	 */
	public boolean isInBackground() {
		return !Host.getInstance().isVisible();
	}

	public boolean isBusy() {
		return mySceneController.isBusy();
	}

	/**
	 * Draws one frame now.
	 */
	public void renderNow() {
		// No HUD yet means no frame and no first-frame events.
		if (myAppView.hud == null) return;
		myAppView.getRenderer().onDrawFrame();
		// onFirstFrame and then onAppReady fire once, after the first frame drawn.
		if (myIsFirstFrameDrawn) return;
		myIsFirstFrameDrawn = true;
		onFirstFrame.dispatch(null);
		onAppReady.dispatch(null);
	}

	/**
	 * The stage lays itself out again, e.g. after the window changed.
	 */
	public void refreshStage() {
		// The HUD lays out again before the frame, so the frame shows the new layout.
		if (myAppView.hud != null) myAppView.hud.invalidate();
		renderNow();
	}

	/**
	 * Asks the weather of the location again; with force the local cache is skipped.
	 */
	public void refresh(boolean force) {
		Location location = myLocationController.getLocation();
		location.weather.current.reload(force);
		location.weather.forecast.reload(force);
		renderNow();
	}

	/**
	 * Selects the location; without apply the change waits for the location manager's next apply.
	 */
	public void setLocation(String id, boolean apply) {
		LocationManager manager = getLocationManager();
		// Without apply only the selected id changes.
		manager.setSelectedId(id);
		if (apply) manager.apply();
	}

	/**
	 * Puts the landscape on the stage; with resetRequired (or a modified landscape) it is loaded
	 * again even when it is the one shown.
	 */
	public void setLandscape(String landscapeId, boolean resetRequired, boolean modified) {
		// The landscape already shown is left on the stage.
		if (!resetRequired && !modified && mySceneController.getStage().getLandscape() != null
				&& landscapeId.equals(mySceneController.getStage().getLandscape().info.getId())) return;
		mySceneController.getTaskRunner().run(new YoStageLandscapeSelectTask(mySceneController.getStage(), landscapeId), true);
		mySceneController.updateScene();
	}

	private LocationManager getLocationManager() {
		return Host.getInstance().getHostModel().getLocationManager();
	}

	public Context getContext() {
		// Null while the fragment is not attached to an activity.
		return myFragment.getActivity();
	}

	public Fragment getFragment() {
		return myFragment;
	}

	public int getMode() {
		return myMode;
	}

	public AppView getAppView() {
		return myAppView;
	}

	public LocationController getLocationController() {
		return myLocationController;
	}

	public SceneController getSceneController() {
		return mySceneController;
	}

	public Audio getAudio() {
		return myAudio;
	}

	public UiState getUiState() {
		return myUiState;
	}

	public TextPanel getDebugPanel() {
		// Only valid once the HUD exists.
		return myAppView.hud.debugPanel;
	}

	public TextPanel getStats() {
		return myAppView.hud.stats;
	}

	/**
	 * The volume (0..1) of the app's sounds.
	 */
	public static class Audio {
		/**
		 * Starts at full volume.
		 */
		private float myVolume = 1;

		public void setVolume(float volume) {
			myVolume = volume;
		}

		public float getVolume() {
			return myVolume;
		}
	}

	public static class UiState {
		/**
		 * The system bars come over the screen (the HUD keeps clear of them).
		 */
		public boolean immersive;

		public boolean isImmersive() {
			return immersive;
		}
	}
}
