/*
 * Builds a landscape made only of sky, land and a balloons layer, and fits the sky model to the
 * viewport. The constructor creates its own info and passes it to init. doInit adds the parts to
 * the root in the order sky, land, balloons. doLayout scales and sizes the sky, records any
 * viewport change, attaches the root and lays it out if started, then fires onResize only when the
 * size changed.
 */
package yo.lib.stage.landscape;

import android.util.DisplayMetrics;

import rs.lib.LibFlags;
import rs.lib.Range;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.sky.model.SkyModel;

public class SkyLandscape extends Landscape {
	public static final String ID = "com.yowindow.sky";
	private static final String NAME = "Sky";

	public SkyLandscape(YoStage stage) {
		super();
		info = new LandscapeInfo();
		info.setId(ID);
		info.setName(NAME);
		this.name = "SkyLandscape";
		init(stage, info);
	}

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		getRootPart().add(mySkyPart);

		myLandPart = new LandPart("land");
		getRootPart().add(myLandPart);

		BalloonsPart balloonPart= new BalloonsPart("balloons");
		balloonPart.zRange = new Range(300, 800);
		myRootPart.add(balloonPart);
	}

	@Override
	protected void doDispose() {
	}

	@Override
	protected void doLayout() {
		if (!isContentVisible()) return;
		if (getHost() == null) return;
		SkyModel sky = getHost().getStageModel().getSkyModel();
		if (sky != null) {
			float defaultScale = 1.2f;
			// Scale grows with screen density relative to 160 dpi, so 240 dpi gives 1.8.
			float scale = defaultScale * (LibFlags.dpi / (float) DisplayMetrics.DENSITY_DEFAULT);
			sky.setScale(scale);
			sky.setLocation(0, 0);
			// Sky height is in scaled units, so an 800 pixel viewport at scale 1.8 gives about
			// 444.
			float height = this.myViewportHeight / scale;
			int horizonLevel = info.getHorizonLevel();
			// -1 means the landscape defines no horizon level
			if (horizonLevel != -1) {
				height = horizonLevel / scale;
			}
			sky.setSize(this.myViewportWidth / scale, height);
		}
		// This comparison must run before myWidth and myHeight are updated, or onResize below
		// would never fire.
		boolean layoutSizeChange = this.myWidth != this.myViewportWidth || this.myHeight != this.myViewportHeight;
		if (layoutSizeChange) {
			myWidth = this.myViewportWidth;
			myHeight = this.myViewportHeight;
		}
		if (!myRootPart.isAttached()) {
			myRootPart.attach();
		}
		if (myRootPart.isStarted()) {
			myRootPart.layout();
		}
		if (layoutSizeChange) {
			onResize.dispatch(null);
		}
	}

	@Override
	protected float doGetSunShineThroughLevel(float x, float y, float radius) {
		// Returns 1 for every point and radius.
		return 1;
	}

	@Override
	public String toString() {
		return "SkyLandscape";
	}

}
