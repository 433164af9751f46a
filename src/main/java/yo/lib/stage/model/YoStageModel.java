package yo.lib.stage.model;

import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;

import yo.lib.model.location.Location;
import yo.lib.stage.sky.model.SkyModel;

/**
 * What the stage shows: the location whose weather it is, the sky, the light and the fun mode.
 * Changes are reported on onChange with a YoStageModelDelta.
 */
public class YoStageModel {
	public EventDispatcher onChange = new EventDispatcher();
	public final LightModel light = new LightModel();
	private final Location myLocation;
	private final SkyModel mySkyModel = new SkyModel();
	private boolean myIsFun = false;

	public YoStageModel(Location location) {
		myLocation = location;
	}

	public Location getLocation() {
		return myLocation;
	}

	public SkyModel getSkyModel() {
		return mySkyModel;
	}

	public void setFun(boolean fun) {
		// Setting the same value again dispatches nothing.
		if (myIsFun == fun) return;
		myIsFun = fun;
		YoStageModelDelta delta = new YoStageModelDelta();
		// Fun mode is reported as a full change (all=true), so listeners redo everything rather
		// than one aspect.
		delta.all = true;
		onChange.dispatch(new EventData("change", delta));
	}
}
