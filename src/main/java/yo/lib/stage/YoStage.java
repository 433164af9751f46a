package yo.lib.stage;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.EventDispatcher;
import rs.lib.graphics.Stage;
import rs.lib.text.FontStyle;

import yo.lib.stage.landscape.ILandscapeHost;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;

/**
 * The scene: one landscape at a time under the sky of the stage model's location. The landscape
 * fills the stage; onLandscapeChange tells when another one is selected.
 */
public class YoStage extends Stage implements ILandscapeHost {
	public EventDispatcher onLandscapeChange = new EventDispatcher();
	public FontStyle mediumFontStyle;
	public FontStyle smallFontStyle;
	private final YoRenderer myRenderer;
	private final YoStageModel myModel;
	private ClassicSky myClassicSky;
	private Landscape myLandscape;
	private boolean myIsPlay = true;
	private boolean myIsParallaxEnabled = false;
	private float myParallaxRotationX;
	private float myParallaxRotationY;
	private int myHudDisclosureY = 0;

	public YoStage(YoRenderer renderer, YoStageModel model) {
		super(renderer);
		myRenderer = renderer;
		myModel = model;
	}

	public void init() {
		// Repeated calls keep the sky that was made first.
		if (myClassicSky == null) myClassicSky = new ClassicSky();
	}

	/**
	 * Puts the landscape on stage in place of the current one, which is disposed. Without a
	 * landscape (its load failed with the error) the plain sky landscape is shown.
	 */
	public void selectLandscape(Landscape landscape, RsError error) {
		// After a failed load the stage still gets a landscape: the plain sky.
		if (landscape == null) {
			Log2.severe("YoStage.selectLandscape(), no landscape, error=" + error);
			landscape = new SkyLandscape(this);
		}
		// Selecting the shown landscape again does nothing; otherwise it would be disposed while
		// being put back.
		if (landscape == myLandscape) return;
		Landscape old = myLandscape;
		// The old landscape is detached, removed and disposed before the new one goes in.
		if (old != null) {
			old.detach();
			removeChild(old);
			old.dispose();
		}
		myLandscape = landscape;
		// Index 0 puts the landscape before every other child of the stage.
		addChildAt(landscape, 0);
		// The new landscape takes on the stage's current size, parallax rotation and play state,
		// which may have changed while it was loading.
		landscape.attach(this, landscape.info);
		landscape.setViewport(getWidth(), getHeight());
		landscape.setParallaxRotation(myParallaxRotationX, myParallaxRotationY);
		landscape.setContentVisible(true);
		landscape.setPlay(myIsPlay);
		onLandscapeChange.dispatch(null);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		if (myLandscape != null) myLandscape.setViewport(width, height);
	}

	public void setPlay(boolean play) {
		if (myIsPlay == play) return;
		myIsPlay = play;
		if (myLandscape != null) myLandscape.setPlay(play);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setParallaxEnabled(boolean enabled) {
		if (myIsParallaxEnabled == enabled) return;
		myIsParallaxEnabled = enabled;
		// Redraws the landscape with the new parallax setting.
		if (myLandscape != null) myLandscape.invalidate();
	}

	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	/**
	 * Device rotation (radians) that the landscape follows with parallax.
	 */
	public void setParallaxRotation(float x, float y) {
		// Kept so the next selected landscape starts from the current rotation.
		myParallaxRotationX = x;
		myParallaxRotationY = y;
		if (myLandscape != null) myLandscape.setParallaxRotation(x, y);
	}

	/**
	 * Height of the HUD over the bottom of the stage; the land above it stays disclosed.
	 */
	public void setHudDisclosureY(int y) {
		// Unlike the other setters, this invalidates even when the value is unchanged.
		myHudDisclosureY = y;
		if (myLandscape != null) myLandscape.invalidate();
	}

	public int getHudDisclosureY() {
		return myHudDisclosureY;
	}

	public YoRenderer getRenderer() {
		return myRenderer;
	}

	@Override
	public YoStageModel getStageModel() {
		return myModel;
	}

	public ClassicSky getClassicSky() {
		return myClassicSky;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public Thread getThread() {
		return myThread;
	}
}
