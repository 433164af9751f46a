package yo.host.controller;

import yo.host.model.options.GeneralPrefs;
import yo.lib.model.location.Location;
import yo.lib.stage.YoRenderer;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;

/**
 * The host's stage controller: a stage showing the weather of the given location, its parallax
 * following the user's setting.
 */
public class HostStageController extends YoStageController {
	private final Location myLocation;

	public HostStageController(Location location) {
		myLocation = location;
	}

	@Override
	protected YoStage createStage() {
		// The stage is made for the location given to the constructor and never switches to
		// another.
		return new YoStage(new YoRenderer("yostage"), new YoStageModel(myLocation));
	}

	@Override
	protected void onStageReady() {
		// The parallax setting is read once the stage exists; setting it earlier would have no
		// stage to apply to.
		stage.setParallaxEnabled(GeneralPrefs.isParallaxEnabled());
	}
}
