package yo.app.view;

import rs.lib.json.JsonUtil;

import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.options.Options;

/**
 * What the app does once it is ready: without a home location it invites the user to search
 * for one (the location button is highlighted until tapped). Also reads the startup flags kept
 * in the settings file ("startup": {"show_weather_error_feedback": true, ...}).
 */
public class StartupTask {
	private final MainFragment myFragment;
	private boolean myIsStopped;

	public StartupTask(MainFragment fragment) {
		myFragment = fragment;
	}

	/**
	 * Reads a flag under "startup/" in the settings JSON; a missing key gives false.
	 */
	public static boolean getBoolean(String key) {
		return JsonUtil.getBoolean(Options.getInstance().getJson(), "startup/" + key, false);
	}

	public void start() {
		// With a home location already set there is nothing to invite the user to, so nothing is
		// posted.
		if (Host.getInstance().getHostModel().getLocationManager().getHomeId() != null) return;
		myFragment.getHostController().glThread.post(new Runnable() {
			@Override
			public void run() {
				// The post runs later on the GL thread, so a stop() in between still cancels the
				// highlight.
				if (myIsStopped) return;
				myFragment.getHostController().getAppView().hud.getButtonBarController().getLocationController().enterHighlight();
			}
		});
	}

	public void stop() {
		myIsStopped = true;
	}
}
