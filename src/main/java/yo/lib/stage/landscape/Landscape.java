/*
 * Lays out a land part and a sky model inside a viewport, tracks a clamped horizontal scroll plus
 * a device-rotation parallax offset, and lazily builds horse and cow animation sources from atlas
 * tasks. Call init(stage, info) first, because it sets the stage that getStageModel and layout
 * rely on. Then attach(host, ...) subscribes to stage-model, info and options changes, whose
 * handlers call subclass hooks and the root part or invalidate. doLayout derives scale, land
 * position and the scroll range, and setScroll and setParallaxRotation update scroll state and
 * push it to the part tree through reflectParallax. detach and dispose undo these steps in
 * reverse.
 */
package yo.lib.stage.landscape;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.LibFlags;
import rs.lib.Range;
import rs.lib.display.GeomUtil;
import rs.lib.display.HorseSource;
import rs.lib.display.ContentBase;
import rs.lib.event.Event;
import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.Animation;
import rs.lib.graphics.DisplayContainer;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Frame;
import rs.lib.graphics.Size2;
import rs.lib.graphics.Vector2;
import rs.lib.task.PreloadTask;
import rs.lib.task.Task;
import rs.lib.task.TaskQueue;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.StringUtil;
import rs.lib.texture.Atlas;
import rs.lib.texture.AtlasTask;

import yo.lib.animals.horse.Horse;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.parts.HouseSmokePart;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.sky.model.SkyModel;

public class Landscape extends ContentBase implements ILandscapeModel {

	/**
	 * If true, no smoke parts are added
	 */
	public static boolean DISABLE_SMOKE = false;
	public LandscapeInfo info;
	public String dir;
	public String textureDpiDir;
	public SkyLine skyLine = null;
	public float pixelsPerMeter = 1;

	/**
	 * Equals 4/3, about 1.333. It multiplies authored lengths such as the parallax radius, pivots
	 * and undisclosed size before the layout scale is applied.
	 */
	public static final float DEFAULT_FLASH_SCALE = 4 / (float)3;

	/**
	 * myLandPart is read by layout and by the alpha probes but is never assigned in this class, so
	 * it must be set before the first layout.
	 */
	protected LandscapeRootPart myRootPart;
	protected LandPart myLandPart;
	protected SkyPart mySkyPart;

	public EventDispatcher onInit = new EventDispatcher();
	public EventDispatcher onContentLoadTaskStart = new EventDispatcher();

	private float myVectorScale = DEFAULT_FLASH_SCALE;

	protected ILandscapeHost myHost;

	private boolean myIsInitialised = false;

	/**
	 * Runs the subclass hook before the root part. Any exception is logged with its stack trace
	 * and not rethrown to the dispatcher.
	 */
	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((EventData)e).data;
			try {
				doStageModelChange(delta);
				myRootPart.stageModelChange(delta);
			}
			catch (Exception t) {
				Log2.severe("Landscape.onStageModelChange(), landscape=" + Landscape.this + ", errorId=" + t.getMessage()
					+ "\nstack trace...\n" + ExceptionUtil.stackTraceToString(t));
			}
		}
	};

	/**
	 * After the subclass reacts, invalidate schedules a fresh layout so geometry follows the new
	 * info.
	 */
	private EventListener onInfoChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			LandscapeInfoDelta delta = (LandscapeInfoDelta) ((EventData)e).data;
			doInfoChange(delta);
			invalidate();
		}
	};

	private EventListener onOptionsChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			doOptionsChange();
		}
	};
	/**
	 * Both values feed the depth factor dm = (distanceToLand + focal) / (focal + distance) in
	 * projectShiftAtDistance. With the defaults, distance 500 gives dm 1 and distance 1000 gives
	 * 501/1001, about 0.5.
	 */
	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 500;
	private Vector2 myParallaxProjectResult = new Vector2();
	/**
	 * Stays null until the first setParallaxRotation, and while null no rotation shift is applied.
	 */
	private Vector2 myLandParallaxVector;

	/**
	 * Largest rotation shift in unscaled units. Layout reserves twice this, times vector scale and
	 * scale, as a margin so shifting never exposes an empty edge.
	 */
	private Vector2 myLandParallaxRadiusVector = new Vector2(40, 10);

	/**
	 * Scroll range is [myXScrollStart - myXScrollDistance, myXScrollStart], and
	 * myLandParallaxScroll maps the position inside it to [-radius, +radius].
	 */
	private float myLandParallaxScrollRadius = 0;
	private float myLandParallaxScroll = 0;
	private float myParallaxPercentOfScroll = 0.1f;
	private float myScrollX = 0;
	private float myXScrollStart = 0;
	private float myXScrollDistance = 0;
	/**
	 * Index 0 is the horse and index 1 is the cow, in both arrays.
	 */
	private AtlasTask[] myHorseAtlasTasks;

	private HorseSource[] myHorseSources;

	/**
	 * The 200x200 viewport only lasts until setViewport. The root part exists before init so that
	 * init can initialise it.
	 */
	public Landscape () {
		myIsPlay = false;
		myViewportWidth = 200;
		myViewportHeight = 200;
		myRootPart = new LandscapeRootPart(this);
		//content task is watcher
		myContentTask = new TaskQueue();
		myContentTask.setName("Landscape content watcher");
		myContentTask.setWatcher(true);
	} // Landscape()

	/**
	 * The flag is set before anything else runs. Horse tasks are created before root part init and
	 * the subclass hook, and onInit fires last.
	 */
	public final void init (YoStage stage, LandscapeInfo info) {
		myIsInitialised = true;
		myYoStage = stage;
		this.info = info;
		this.dir = info.getLocalPath();
		initHorseTasks(stage);
		myRootPart.init();
		doInit();
		onInit.dispatch(null);
	} // init()

	private void initHorseTasks (YoStage stage) {
		// Three atlas columns on normal, large or extra-large screens, otherwise -1.
		int columns = LibFlags.screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || LibFlags.screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || LibFlags.screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ? 3 : -1;
		myHorseAtlasTasks = new AtlasTask[2];
		myHorseSources = new HorseSource[2];
		AtlasTask horseTask = new AtlasTask(stage.getRenderer(), "horse");
		horseTask.columns = columns;
		horseTask.rows = 1;
		myHorseAtlasTasks[0] = horseTask;
		AtlasTask cowTask = new AtlasTask(stage.getRenderer(), "cow");
		cowTask.columns = columns;
		cowTask.rows = 1;
		myHorseAtlasTasks[1] = cowTask;
	}

	protected void doInit () {
	}

	@Override
	protected void doDispose () {
		if (myHorseAtlasTasks != null) {
			Atlas horseAtlas = myHorseAtlasTasks[0].getAtlas();
			if (horseAtlas != null) {
				horseAtlas.dispose();
			}
			Atlas cowAtlas = myHorseAtlasTasks[1].getAtlas();
			if (cowAtlas != null) {
				cowAtlas.dispose();
			}
			myHorseAtlasTasks = null;
		}
		if (myHorseSources != null) {
			HorseSource horseSource = myHorseSources[0];
			if (horseSource != null) {
				horseSource.dispose();
			}
			HorseSource cowSource = myHorseSources[1];
			if (cowSource != null) {
				cowSource.dispose();
			}
			myHorseSources = null;
		}
		myYoStage = null;
		super.doDispose();
	}

	/**
	 * Subclass contributions are added before the root part's.
	 */
	public final PreloadTask createPreloadTask (YoStage stage) {
		PreloadTask preloadTask = new PreloadTask();
		preloadTask.setName("Landscape preload, landscape=" + this);
		doContributePreloadTask(preloadTask, stage);
		myRootPart.contributePreloadTask(preloadTask, stage);
		return preloadTask;
	}

	@Override
	protected void doContentPlay (boolean isPlay) {
		myRootPart.setPlay(isPlay);
	}

	protected void doContributePreloadTask (TaskQueue preloadTask, YoStage stage) {
	}

	public final void attach (ILandscapeHost host) {
		attach(host, null);
	}

	/**
	 * With a null info the existing info is kept but none of its listeners are added. The stage
	 * model listener requires init to have run.
	 */
	public final void attach (ILandscapeHost host, LandscapeInfo info) {
		myHost = host;
		invalidate();
		doAttach();
		if (info != null) {
			this.info = info;
			info.onChange.add(onInfoChange);
			info.getOptions().onChange.add(onOptionsChange);
		}
		getStageModel().onChange.add(onStageModelChange);
	}

	/**
	 * Removes listeners in the reverse order of attach, then detaches the root part before
	 * clearing the host.
	 */
	public final void detach () {
		getStageModel().onChange.remove(onStageModelChange);
		if (info != null) {
			info.onChange.remove(onInfoChange);
			info.getOptions().onChange.remove(onOptionsChange);
		}
		myRootPart.detach();
		myHost = null;
		doDetach();
	}

	@Override
	protected void doBeforeChildrenDispose () {
		myRootPart.dispose();
	}

	protected void doAttach () {
	}

	protected void doDetach () {
	}

	protected void doStageModelChange (YoStageModelDelta delta) {
	}

	/**
	 * Set viewport size and all the other stuff for public call.
	 */
	public final void setViewport (int viewportWidth, int viewportHeight) {
		if (myViewportWidth != viewportWidth || myViewportHeight != viewportHeight) {
			if (!Float.isNaN(viewportWidth) && !Float.isNaN(viewportHeight)) {
				myViewportWidth = viewportWidth;
				myViewportHeight = viewportHeight;
				invalidate();
			} else {
				Log2.warning("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewportWidth + ", viewportHeight="
					+ viewportHeight);
			}
		}
	}

	public float getViewportWidth () {
		return myViewportWidth;
	}

	public float getViewportHeight () {
		return myViewportHeight;
	}


	@Override
	protected void doLayout () {
		// Layout is skipped until content is visible and a host is present, since the sky model
		// comes from the host.
		if (!isContentVisible()) {
			return;
		}
		//flag that host makes visible,
		//but be sure we have host here
		if (getHost() == null) {
			return;
		}

		LandscapeInfo info = this.info;
		int landWidth = myLandPart.getWidth();
		int landHeight = myLandPart.getHeight();
		int skyHorizonLevel = myLandPart.getSkyHorizonLevel();
		Range skyHorizonRange = myLandPart.getSkyLevelRange();

		// A square viewport counts as landscape.
		boolean isPortrait = myViewportWidth < myViewportHeight;
		SkyModel sm = getHost().getStageModel().getSkyModel();
		boolean wantSky = wantSky();
		LandscapeInfo.OrientationInfo oi;
		if (isPortrait) {
			oi = info.getPortraitInfo();
		} else {
			oi = info.getLandscapeInfo();
		}

		int landY;
		int landFullHeight;
		int landFullWidth;
		float scale;
		float maxD = Math.max(myViewportWidth, myViewportHeight);
		float minD = Math.min(myViewportWidth, myViewportHeight);
		if (wantSky) {
			// stretch land by width
			scale = maxD / landWidth;
			float stageWidth = maxD;
			// Subtracting both x parallax margins enlarges the land. For example, 2000 -
			// 40*1.333*2 is about 1893, so the scale becomes about 0.676.
			if (!isPortrait && myYoStage.isParallaxEnabled()) {
				// enlarge landscape up enough to prevent the vacuum while
				// landscape is being scrolled
				float landRealWidth = landWidth - myLandParallaxRadiusVector.x * getVectorScale() * 2;
				scale = stageWidth / landRealWidth;
			}
			// In portrait the configured x range spans the viewport width. For example, range
			// 300..1100 on a 720 width gives scale 0.9.
			if (isPortrait) {
				// for portrait layout fit the land x range into the viewport width
				Range landXRange = this.info.getPortraitXRange();
				if (landXRange != null) {
					float realLandWidth = landXRange.getMax() - landXRange.getMin();
					scale = myViewportWidth / realLandWidth;
				}
			}
			// Fits the undisclosed area above the HUD using the smaller of its width and height
			// ratios, but never below viewport width / land width. Skipped if content loading
			// failed.
			if (oi != null && oi.getUndisclosedSize() != null && myContentTask.getError() == null) {
				// fit the undisclosed land area into the space above the HUD
				Size2 undisclosedSize = oi.getUndisclosedSize();
				if (myYoStage.getHudDisclosureY() == 0) {
					Log2.error("myYoStage.getHudDisclosureY() is 0");
				}
				int landAreaHeight = myViewportHeight - myYoStage.getHudDisclosureY();
				float scaleX = myViewportWidth / (undisclosedSize.width * myVectorScale);
				float scaleY = landAreaHeight / (undisclosedSize.height * myVectorScale);
				scale = scaleX > scaleY ? scaleY : scaleX;
				float maxScale = (float)myViewportWidth / landWidth;
				if (scale < maxScale) {
					scale = maxScale;
				}
			}
			// Before any shift, the land bottom sits on the viewport bottom.
			landFullWidth = (int) (scale * landWidth);
			landFullHeight = (int) (scale * landHeight);
			landY = myViewportHeight - landFullHeight;
			// Lowers the land by the scaled y radius so vertical parallax cannot uncover its top.
			if (myYoStage.isParallaxEnabled()) {
				landY += myLandParallaxRadiusVector.y * myVectorScale * scale;
			}
			int pivotShift = 0;

			// Moves the land down by the scaled gap between the photo's pivot y and its bottom.
			// For example, land height 1000 and pivot y 600 at scale 4/3 give (1000 - 800) *
			// scale.
			if (oi != null && myLandPart instanceof PhotoLand && ((PhotoLand)myLandPart).isContentInstalled() && myContentTask.getError() == null) {
				pivotShift = (int) ((landHeight - oi.getPivot().y * myVectorScale) * scale);
				landY += pivotShift;
			}
			int skyHeight = myViewportHeight;
			// A horizon of -1 means none, so the sky keeps the full viewport height. The compound
			// multiply truncates the scaled horizon to int.
			if (skyHorizonLevel != -1) {
				skyHorizonLevel *= scale;
				int horizonY = pivotShift + myViewportHeight - landFullHeight + skyHorizonLevel;
				// horizonY is lifted to at least the range minimum. The sky height becomes
				// horizonY unless that exceeds the range maximum, which then caps it.
				if (skyHorizonRange != null) {
					int minSkyHeight = (int) (skyHorizonLevel + skyHorizonRange.getMin() * scale);
					skyHeight = (int) (skyHorizonLevel + skyHorizonRange.getMax() * scale);
					if (horizonY < minSkyHeight) {
						horizonY = minSkyHeight;
					}
					if (horizonY <= skyHeight) {
						skyHeight = horizonY;
					}
				} else {
					skyHeight = horizonY;
				}
				// Land height grows or shrinks by the difference between the chosen sky height and
				// the scaled horizon.
				landFullHeight = landFullHeight - skyHorizonLevel + skyHeight;
			}

			if (myYoStage.isParallaxEnabled()) {
				skyHeight += myLandParallaxRadiusVector.y * myVectorScale * scale * 2;
			}

			// The sky never extends below the land's horizon line and never goes negative.
			int skyY = landY + skyHorizonLevel;
			if (skyHeight > skyY) {
				skyHeight = skyY;
			}
			if (skyHeight < 0) {
				skyHeight = 0;
			}

			// The sky model works in its own units, which are screen size divided by skyScale. For
			// the picture type, skyScale is dpi relative to 160 times 0.6, so 480 dpi gives 1.8.
			if (sm != null) {
				// scale constant for default sky model width
				// i.e. sky image of DEFAULT_WIDTH will cover landscape
				float skyScale = landFullWidth / SkyModel.DEFAULT_WIDTH;
				if (ExceptionUtil.equal(this.info.getType(), "picture")) {
					skyScale = LibFlags.dpi / (float) DisplayMetrics.DENSITY_DEFAULT * 0.6f;
				}
				float skyWidth = landFullWidth / skyScale;
				float skyHeightLocal = skyHeight / skyScale;
				sm.setScale(skyScale);
				sm.setSize(skyWidth, skyHeightLocal);
				sm.setSunAzimuthWidth(minD / skyScale);
			}
		} else {
			float viewportWidth = myViewportWidth;
			float viewportHeight = myViewportHeight;
			if (myYoStage.isParallaxEnabled()) {
				float dummyGap = 1;
				viewportHeight += dummyGap * (myLandParallaxRadiusVector.y * myVectorScale) * 2;
				if (!isPortrait) {
					viewportWidth += myLandParallaxRadiusVector.x * myVectorScale * 2;
				}
			}
			float byWidth = viewportWidth / landWidth;
			float byHeight = viewportHeight / landHeight;
			scale = Math.max(byWidth, byHeight);
			landFullWidth = (int) (scale * landWidth);
			landFullHeight = (int) (scale * landHeight);
			landY = 0;
			if (myYoStage.isParallaxEnabled()) {
				landY += myLandParallaxRadiusVector.y * myVectorScale * scale;
			}
		}
		// The stored size and the resize event change only when the rounded size differs.
		boolean sizeChanged = myWidth != landFullWidth || myHeight != landFullHeight;
		if (sizeChanged) {
			myWidth = landFullWidth;
			myHeight = landFullHeight;
		}

		// The scaled x parallax margin is kept off-screen on each side.
		float mustHaveX = 0;
		if (myYoStage.isParallaxEnabled()) {
			mustHaveX = myLandParallaxRadiusVector.x * myVectorScale * scale;
		}

		// Reserves myParallaxPercentOfScroll of the free width for parallax scrolling. For
		// example, with a scaled land of 2000, a 1280 viewport and no margin, distance is 720 and
		// radius 36, leaving a distance of 648.
		myXScrollDistance = landWidth * scale - myViewportWidth - mustHaveX * 2;
		myLandParallaxScrollRadius = (myXScrollDistance * myParallaxPercentOfScroll) / 2;
		myXScrollDistance -= myLandParallaxScrollRadius * 2;
		if (myXScrollDistance < 0) {
			myXScrollDistance = 0;
		}

		// In that example the start is -36 and the centred scroll is -36 - 324 = -360.
		myXScrollStart = -(mustHaveX + myLandParallaxScrollRadius);
		myScrollX = 0;
		if (landFullWidth > myViewportWidth) {
			myScrollX = myXScrollStart - myXScrollDistance / 2;
		}

		// calculate land x, y according x, y of pivot point
		// following rule applied to photo-based landscapes
		if (oi != null && myLandPart instanceof PhotoLand && ((PhotoLand)myLandPart).isContentInstalled()) {
			myScrollX += (landWidth / 2 - oi.getPivot().x * myVectorScale) * scale;

			float minScroll = myXScrollStart - myXScrollDistance;
			if (myScrollX > myXScrollStart) {
				myScrollX = myXScrollStart;
			} else if (myScrollX < minScroll) {
				myScrollX = minScroll;
			}

		}

		// Horizontal scroll is not applied to the land part here. It is exposed through
		// projectShiftAtDistance.
		myLandPart.setX(0);
		myLandPart.setY(landY);
		myLandPart.setScale(scale);
		myLandPart.setFullHeight(landFullHeight);

		// tie landscape part layout with attach/detach procedure
		if (!myRootPart.isAttached()) {
			myRootPart.attach();
		}
		if (myRootPart.isStarted()) {
			myRootPart.layout();
		}

		if (sizeChanged) {
			onResize.dispatch(new Event("resize"));
		}

		// Resetting to 0 matches setScroll at the centred position: (-d/2)/d + 0.5 = 0.
		myLandParallaxScroll = 0;
		reflectParallax();
	}

	/**
	 * dy is ignored, and the result is clamped by setScroll.
	 */
	public void onScroll (float dx, float dy) {
		setScroll(myScrollX + dx, 0);
	}

	/**
	 * Ratio 0 gives the range start and ratio 1 gives the far end. The int cast truncates toward
	 * zero.
	 */
	public void setScrollXRatio (float ratio) {
		setScroll((int)(myXScrollStart - myXScrollDistance * ratio), 0);
	}

	/**
	 * Clamps into range and ignores y. The parallax scroll is +radius at the start, -radius at the
	 * far end and 0 in the middle.
	 */
	private void setScroll (float x, float y) {
		float scrollX = x;
		float minScroll = myXScrollStart - myXScrollDistance;
		if (scrollX > myXScrollStart) {
			scrollX = myXScrollStart;
		} else if (scrollX < minScroll) {
			scrollX = minScroll;
		}
		myScrollX = scrollX;
		myLandParallaxScroll = 0;
		// A zero distance would divide by zero, so the parallax scroll stays 0.
		if (myXScrollDistance != 0) {
			myLandParallaxScroll = ((myScrollX - myXScrollStart) / myXScrollDistance + 0.5f) * 2 * myLandParallaxScrollRadius;
		}

		reflectParallax();
	}

	protected void doInfoChange (LandscapeInfoDelta delta) {
	}

	/**
	 * Invoked when landscape options are changed.
	 */
	protected void doOptionsChange () {
	}

	private boolean myWantSky = true;

	public void setWantSky (boolean wantSky) {
		if (myWantSky != wantSky) {
			myWantSky = wantSky;
			invalidate();
		}
	}

	@Override
	public boolean wantSky () {
		return myWantSky;
	}

	@Override
	public boolean wantSkyMist () {
		return true;
	}

	@Override
	public boolean wantMist () {
		return false;
	}

	@Override
	public float getSunShineThroughLevel (float x, float y, float radius) {
		return doGetSunShineThroughLevel(x, y, radius);
	}

	/**
	 * Returns 1 when there is no horizon. It probes the centre plus 8 circle points, skipping
	 * those at or beyond the horizon's screen y. Each remaining probe adds 1 - landAlpha, the sum
	 * is scaled by 4/9 and capped at 1, so three open probes already give 1.
	 */
	protected float doGetSunShineThroughLevel (float x, float y, float radius) {
		float alpha = 0;
		int horizonY = info.getHorizonLevel();
		if (horizonY == -1) {
			return 1;
		}
		Vector2 tmp = myTempPoint;
		tmp.x = 0;
		tmp.y = (int)(horizonY * getVectorScale());
		tmp = GeomUtil.transformPoint(myLandPart.getDob(), tmp);
		float horizonScreenY = tmp.y;
		float probesNum = 8;
		// the centre plus probesNum points on the circle
		for (int i = 0; i < probesNum + 1; i++) {
			if (i == 0) {
				tmp.x = x;
				tmp.y = y;
			} else {
				float rad = (float)((i - 1) * Math.PI * 2 / probesNum);
				tmp.x = (float)(x + radius * Math.sin(rad));
				tmp.y = (float)(y + radius * Math.cos(rad));
			}
			if (Math.ceil(tmp.y) > horizonScreenY - 1) {
				continue;
			}
			float a = doGetLandPointAlpha(tmp.x, tmp.y);
			alpha += 1 - a;
		}
		alpha = alpha * 4 / (probesNum + 1);
		alpha = Math.min(1, alpha);

		return alpha;
	}

	/**
	 * Overwrites the shared myTempPoint and transforms it in place through the land display
	 * object. It then removes the land's shift at the sky distance and reports 1 only where the
	 * sky line covers the point.
	 */
	protected float doGetLandPointAlpha (float x, float y) {
		Vector2 tmp = myTempPoint;
		tmp.x = x;
		tmp.y = y;
		Vector2 tmp2 = tmp;
		tmp2 = GeomUtil.transformPointInto(myLandPart.getDob(), tmp, tmp2);
		float sd = getHost().getStageModel().getSkyModel().getDistance();
		Vector2 shift = myLandPart.projectShiftAtDistance(sd);
		tmp2.x -= shift.x;
		tmp2.y -= shift.y;
		tmp2.x *= 0.75f;
		tmp2.y *= 0.75f;
		float alpha = 0;
		if (skyLine != null && skyLine.isCovered(tmp2)) {
			alpha = 1;
		}
		return alpha;
	}

	public void setupScreenshot (String screenShotPath) {
	}

	public void setupVideoCapture (String path) {
	}

	/**
	 * Neither parallax setter invalidates; the value is used from the next projectShiftAtDistance
	 * call.
	 */
	public void setParallaxFocalLength (float parallaxFocalLength) {
		if (myParallaxFocalLength != parallaxFocalLength) {
			myParallaxFocalLength = parallaxFocalLength;
		}
	}

	public void setParallaxDistanceToLand (float parallaxDistanceToLand) {
		if (myParallaxDistanceToLand != parallaxDistanceToLand) {
			myParallaxDistanceToLand = parallaxDistanceToLand;
		}
	}

	/**
	 * Takes angles in radians. For example, x = π/6 gives a shift of 0.5 * 40 = 20. Identical
	 * repeated input skips reflectParallax.
	 */
	public void setParallaxRotation (float x, float y) {
		float px = (float) (Math.sin(x) * myLandParallaxRadiusVector.x);
		float py = (float) (Math.sin(y) * myLandParallaxRadiusVector.y);
		if (myLandParallaxVector == null) {
			myLandParallaxVector = new Vector2(0, 0);
		} else {
			if (myLandParallaxVector.x == px && myLandParallaxVector.y == py) {
				return;
			}
		}
		myLandParallaxVector.x = px;
		myLandParallaxVector.y = py;
		reflectParallax();
	}

	/**
	 * Layout margins use the new radius only after the next layout.
	 */
	public void setLandParallaxRadiusVector (float x, float y) {
		myLandParallaxRadiusVector.x = x;
		myLandParallaxRadiusVector.y = y;
	}

	public void setParallaxPercentOfScroll (float parallaxPercentOfScroll) {
		myParallaxPercentOfScroll = parallaxPercentOfScroll;
	}

	public EventDispatcher onParallaxChange = new EventDispatcher();

	protected void reflectParallax () {
		deepReflectParallax(myRootPart);
		onParallaxChange.dispatch(null);
	}

	/**
	 * Descends while a part delegates parallax to descendants or has no display object. Otherwise
	 * that part reflects parallax itself and its subtree is not walked here.
	 */
	private void deepReflectParallax (LandscapePart p) {
		if (p == null) {
			return;
		}
		if (p.isParallaxSetInDescendant() || p.getDob() == null) {
			ArrayList<LandscapePart> parts = p.myChildren;
			int n = parts.size();
			for (int i = 0; i < n; i++) {
				deepReflectParallax(parts.get(i));
			}
		} else {
			p.reflectParallax();
		}
	}

	/**
	 * Returns the shared myParallaxProjectResult, overwritten on every call, so callers must copy
	 * it. A NaN distance yields scroll only. For example, scroll -360, dm 1, rotation (20, 5) at
	 * scale 4/3 and no parallax scroll give (-386.67, -6.67).
	 */
	public Vector2 projectShiftAtDistance (float distance, float gameScaleX) {
		Vector2 shift = myParallaxProjectResult;
		shift.x = myScrollX / gameScaleX;
		shift.y = 0;
		if (!Float.isNaN(distance)) {
			float dm = (myParallaxDistanceToLand + myParallaxFocalLength) / (myParallaxFocalLength + distance);
			if (myYoStage.isParallaxEnabled() && myLandParallaxVector != null) {
				shift.x -= myLandParallaxVector.x * getVectorScale() * dm;
				shift.y -= myLandParallaxVector.y * getVectorScale() * dm;
			}
			shift.x += (myLandParallaxScroll / gameScaleX) * dm;
		}
		return shift;
	}

	/**
	 * Stays null until requestHorseSource has built the source.
	 */
	public HorseSource getHorseSource (int horseId) {
		return myHorseSources[horseId];
	}

	/**
	 * A built source is returned at once. Otherwise the caller waits for the atlas task through a
	 * self-removing listener, and the task is started only if it is not already running.
	 */
	public void requestHorseSource (final int horseSourceId, final HorseSource.Callback callback) {
		if (myHorseSources[horseSourceId] != null) {
			callback.onReady(myHorseSources[horseSourceId]);
		} else {
			final AtlasTask task = myHorseAtlasTasks[horseSourceId];
			if (task.isFinished()) {
				requestHorseSource(horseSourceId, task, callback);
			} else {
				task.onFinishSignal.add(new EventListener() {

					@Override
					public void onEvent (Event e) {
						task.onFinishSignal.remove(this);
						requestHorseSource(horseSourceId, task, callback);
					}
				});
				if (!task.isRunning()) {
					task.start();
				}
			}
		}
	}

	/**
	 * A null atlas or a disposed landscape, where the sources are null, both report null to the
	 * callback.
	 */
	private void requestHorseSource (final int horseSourceId, final AtlasTask task, final HorseSource.Callback callback) {
		task.requestAtlas(new AtlasTask.Callback() {

			@Override
			public void onReady (Atlas atlas) {
				if (atlas == null) {
					callback.onReady(null);
				} else if (myHorseSources == null) {
					Log2.error("myHorseSources is null");
					callback.onReady(null);
				} else {
					// A request that waited on the same task may have built the source already.
					if (myHorseSources[horseSourceId] == null) myHorseSources[horseSourceId] = createHorseSource(horseSourceId, atlas);
					callback.onReady(myHorseSources[horseSourceId]);
				}
			}
		});
	}

	/**
	 * Frames are looked up as track name + "_" + zero-padded index. Pivots are texture-pixel
	 * offsets scaled by the dpi ratio and a per-animal factor: 0.5 for the horse and 0.25 for the
	 * cow. For example, a horse with ratio 2 has sc 1 and pivot (28.5, 56).
	 */
	private HorseSource createHorseSource (int horseSourceId, Atlas animalAtlas) {
		HorseSource horseSource = null;
		if (animalAtlas != null) {
			ArrayList<Animation> animations = new ArrayList<Animation>();
			Horse.TrackInfo[] tracksInfo = null;
			if (horseSourceId == 0) {
				tracksInfo = Horse.HORSE_TRACKS_INFO;
			} else if (horseSourceId == 1) {
				tracksInfo = Horse.COW_TRACKS_INFO;
			}
			for (int i = 0; i < tracksInfo.length; i++) {
				Horse.TrackInfo trackInfo = tracksInfo[i];
				int trackFramesNum = trackInfo.nframes;
				Frame[] frames = new Frame[trackFramesNum];
				for (int jFrame = 0; jFrame < trackFramesNum; jFrame++) {
					frames[jFrame] = animalAtlas.getFrame(trackInfo.name + "_" + StringUtil.zeroPad(jFrame));
				}
				Animation animation = new Animation(frames);
				animation.name = trackInfo.name;
				int frameDpi = frames[0].getTexture().dpi;
				float sc = 1;
				// A frame dpi of -1 keeps the unscaled pivot.
				if (frameDpi != -1) {
					sc = LibFlags.getDpiScale(frameDpi) / LibFlags.getDpiScale(1);
				}
				if (horseSourceId == 0) {
					sc *= 0.5f;
					float pivotX = 28.5f * sc;
					float pivotY = 56f * sc;
					animation.setPivotX(pivotX);
					animation.setPivotY(pivotY);
					if (trackInfo.name == "turn") {
						animation.setPivotX(animation.getPivotX() + sc * 11);
					}
				} else if (horseSourceId == 1) {
					sc *= 0.25f;
					float pivotX = 59f * sc;
					float pivotY = 80f * sc;
					animation.setPivotX(pivotX);
					animation.setPivotY(pivotY);
					if (trackInfo.name == "turn") {
						animation.setPivotX(animation.getPivotX() + 32 * sc);
						animation.setPivotY(animation.getPivotY() - 2 * sc);
					}
				}
				animations.add(animation);
			}
			horseSource = new HorseSource(animations.toArray(new Animation[animations.size()]));
		}

		return horseSource;
	}

	public void specialEvent (String name) {
		myRootPart.specialEvent(name);
	}

	//--delegates

	public final ILandscapeHost getHost () {
		return myHost;
	}

	public final LandscapeRootPart getRootPart () {
		return myRootPart;
	}

	public final LandPart getLand () {
		return myLandPart;
	}

	public final YoStageModel getStageModel () {
		return myYoStage.getStageModel();
	}

	public void setVectorScale (float vectorScale) {
		myVectorScale = vectorScale;
	}

	public float getVectorScale () {
		return myVectorScale;
	}

	/**
	 * Depth is pseudoZ / pixelsPerMeter when pseudoZ is set, else distance. The part goes before
	 * the first visible child that is nearer, after equal-depth ones, or at the end. Hidden
	 * children are passed over.
	 */
	public void nestAtDistance (DisplayContainer parent, DisplayObject part, float distance) {
		int i = 0;
		int n = parent.children.size();
		while (i < n) {
			DisplayObject c = parent.getChildAt(i);
			if (c.isVisible()) {
				float cdepth = c.distance;
				if (!Float.isNaN(c.pseudoZ)) {
					cdepth = c.pseudoZ / pixelsPerMeter;
				}
				if (cdepth < distance) {
					break;
				}
			}
			i++;
		}
		parent.addChildAt(part, i);
	}

	private int mySeasonLoadRequestCounter = 0;

	/**
	 * Start and finish calls must pair. A finish without a start throws, and onSeasonLoadFinish
	 * fires when the counter returns to 0.
	 */
	public boolean isSeasonLoading () {
		return mySeasonLoadRequestCounter != 0;
	}

	public EventDispatcher onSeasonLoadFinish = new EventDispatcher();

	public void notifyOnSeasonLoadStart () {
		mySeasonLoadRequestCounter++;
	}

	public void notifyOnSeasonLoadFinish (Task task) {
		mySeasonLoadRequestCounter--;
		if (mySeasonLoadRequestCounter < 0) {
			throw new RuntimeException("mySeasonLoadRequestCounter < 0");
		}
		if (mySeasonLoadRequestCounter == 0) {
			onSeasonLoadFinish.dispatch(null);
		}
	}

	/**
	 * The dpi subdirectory is appended only when set.
	 */
	public String getTextureDir () {
		String dir = this.dir;
		if (textureDpiDir != null) {
			dir += "/" + textureDpiDir;
		}
		return dir;
	}

	private TaskQueue myContentTask;

	/**
	 * An error in this queue makes layout skip the undisclosed-size fit and the pivot y shift.
	 */
	public void contentLoadTaskStart (Task task) {
		Log2.log("Landscape.onContentLoadTaskStart(), task=" + task);
		myContentTask.add(task);
	}

	public void dispatchHostEvent (LandscapeHostEvent hostEvent) {
		onHostEvent.dispatch(hostEvent);
	}

	public EventDispatcher onHostEvent = new EventDispatcher();

	public TaskQueue getContentTask () {
		return myContentTask;
	}

	/**
	 * The subclass retries before the root part does.
	 */
	public void retryContent () {
		doRetryContent();
		myRootPart.retryContent();
	}

	/**
	 * Try content loading again
	 */
	protected void doRetryContent () {

	}

	public boolean isInitialised () {
		return myIsInitialised;
	}

	public YoStage getYoStage () {
		return myYoStage;
	}

	protected YoStage myYoStage;

	/**
	 * Does nothing when DISABLE_SMOKE is set.
	 */
	public static void addHouseSmokePart (LandscapePart part, float x, float y, float distance) {
		if (!DISABLE_SMOKE) {
			HouseSmokePart smoke = new HouseSmokePart(distance);
			smoke.setLocation(x, y);
			part.add(smoke);
		}
	}

	private String myClimateId = null;

	public void setClimateId (String climateId) {
		myClimateId = climateId;
	}

	public String getClimateId () {
		return myClimateId;
	}

	/**
	 * Scratch point shared by the probe methods, and overwritten by each call.
	 */
	protected Vector2 myTempPoint = new Vector2();
	protected int myViewportWidth;
	protected int myViewportHeight;

	@Override
	public String toString () {
		return super.toString();
	}

}
