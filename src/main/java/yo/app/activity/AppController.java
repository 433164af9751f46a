package yo.app.activity;

import rs.lib.time.Moment;

import yo.app.YoApp;

/**
 * The app of the main screen. The input of the launch intent (its day or time) is applied once
 * the scene is up; its location was selected before.
 */
public class AppController extends YoApp {
	public PendingInput startupInput;

	public AppController(MainFragment fragment) {
		super(fragment, 0);
	}

	@Override
	public void onViewReady() {
		if (startupInput != null) {
			Moment moment = getLocationController().getMomentModel().moment;
			// A day wins over a time; only one of them is applied.
			if (startupInput.localDay != null) moment.setLocalDay(startupInput.localDay);
			else if (startupInput.localTime != null) moment.setLocalTime(startupInput.localTime);
			moment.apply();
			// A landscape is set only without a location, whose own landscape would apply
			// otherwise.
			if (startupInput.locationId == null && startupInput.landscapeId != null) setLandscape(startupInput.landscapeId, false, false);
			// Cleared so the launch input is applied once.
			startupInput = null;
		}
		// Runs last, so onStartup listeners see the moment already applied.
		super.onViewReady();
	}
}
