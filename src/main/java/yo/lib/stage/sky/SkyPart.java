/*
 * Shows the stage's one shared ClassicSky inside this part. Attach adds it to the content
 * container and detach removes it. Layout places and scales the part's display object from the sky
 * model and sizes the sky in sky units.
 */
package yo.lib.stage.sky;

import rs.lib.graphics.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.sky.model.SkyModel;

/**
 * Shows the stage's sky behind the landscape, placed and scaled as the sky model says.
 */
public class SkyPart extends LandscapePart {

	public SkyPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		getContentContainer().addChild(getLandscape().getYoStage().getClassicSky());
	}

	@Override
	protected void doDetach() {
		ClassicSky sky = getLandscape().getYoStage().getClassicSky();
		// The shared sky may already sit in another part's container, so it is removed only while
		// this container is its parent.
		if (sky.parent == getContentContainer()) getContentContainer().removeChild(sky);
	}

	@Override
	protected void doLayout() {
		SkyModel model = stageModel.getSkyModel();
		DisplayObject dob = getDob();
		dob.setX(model.getX());
		dob.setY(model.getY());
		dob.setScaleX(model.getScale());
		dob.setScaleY(model.getScale());
		ClassicSky sky = getLandscape().getYoStage().getClassicSky();
		sky.setWidth(model.getWidth());
		sky.setHeight(model.getHeight());
	}
}
