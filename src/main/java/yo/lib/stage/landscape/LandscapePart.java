package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.graphics.DisplayContainer;
import rs.lib.graphics.DisplayObject;
import rs.lib.task.TaskQueue;

import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A piece of a landscape (land, sky, smoke, ...) in a tree of parts under the landscape's root
 * part. A part is initialised once; while attached its display object sits in its parent's
 * content container (the root part's is the landscape itself). Parts added later catch up with
 * their parent's state.
 */
public class LandscapePart {
	public String name;
	protected Landscape myLandscape;
	protected LandscapePart myParent;
	protected YoStageModel stageModel;
	protected boolean myIsAttached = false;
	ArrayList<LandscapePart> myChildren = new ArrayList<LandscapePart>();
	private DisplayContainer myDob;
	private boolean myIsInitialised = false;
	private boolean myIsStarted = false;
	private boolean myIsPlay = false;

	public LandscapePart(String name) {
		this.name = name;
	}

	/**
	 * A late child catches up in this order: landscape, then init (which needs the landscape),
	 * then attach, then play state.
	 */
	public void add(LandscapePart part) {
		part.myParent = this;
		myChildren.add(part);
		if (myLandscape != null) part.setLandscape(myLandscape);
		if (myIsInitialised) part.init();
		if (myIsAttached) part.attach();
		part.setPlay(myIsPlay);
	}

	void setLandscape(Landscape landscape) {
		myLandscape = landscape;
		for (LandscapePart child : myChildren) {
			child.setLandscape(landscape);
		}
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	/**
	 * This runs once, parent before children. The landscape must already be set, since the stage
	 * model comes from it.
	 */
	public final void init() {
		if (myIsInitialised) return;
		myIsInitialised = true;
		stageModel = myLandscape.getStageModel();
		doInit();
		for (LandscapePart child : myChildren) {
			child.init();
		}
	}

	protected void doInit() {
	}

	/**
	 * A parent adds its tasks before its children, so its tasks come first in the queue.
	 */
	public final void contributePreloadTask(TaskQueue queue, YoStage stage) {
		doContributePreloadTask(queue, stage);
		for (LandscapePart child : myChildren) {
			child.contributePreloadTask(queue, stage);
		}
	}

	protected void doContributePreloadTask(TaskQueue queue, YoStage stage) {
	}

	public final void attach() {
		if (myIsAttached) return;
		myIsAttached = true;
		// The container is made on the first attach and kept across detach and attach until
		// dispose.
		if (myDob == null) {
			myDob = new DisplayContainer();
			myDob.name = name;
		}
		DisplayContainer parentContainer = getParentContainer();
		// Without a parent container, as for the root, the container is not added anywhere.
		if (parentContainer != null) parentContainer.addChild(myDob);
		doAttach();
		for (LandscapePart child : myChildren) {
			child.attach();
		}
		// doStart() runs only on the first attach, after the children are attached.
		if (!myIsStarted) {
			myIsStarted = true;
			doStart();
		}
	}

	protected DisplayContainer getParentContainer() {
		return myParent.getContentContainer();
	}

	protected void doAttach() {
	}

	protected void doStart() {
	}

	public final void detach() {
		if (!myIsAttached) return;
		// Children are detached first, in the reverse of attach order.
		for (LandscapePart child : myChildren) {
			child.detach();
		}
		doDetach();
		if (myDob.parent != null) myDob.parent.removeChild(myDob);
		myIsAttached = false;
	}

	protected void doDetach() {
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	public boolean isStarted() {
		return myIsStarted;
	}

	public final void layout() {
		doLayout();
		for (LandscapePart child : myChildren) {
			child.layout();
		}
	}

	protected void doLayout() {
	}

	public final void setPlay(boolean play) {
		// Only the flag is stored; children added later get it from add().
		myIsPlay = play;
		for (LandscapePart child : myChildren) {
			child.setPlay(play);
		}
	}

	public final void stageModelChange(YoStageModelDelta delta) {
		doStageModelChange(delta);
		for (LandscapePart child : myChildren) {
			child.stageModelChange(delta);
		}
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	public final void specialEvent(String eventName) {
		doSpecialEvent(eventName);
		for (LandscapePart child : myChildren) {
			child.specialEvent(eventName);
		}
	}

	protected void doSpecialEvent(String eventName) {
	}

	public final void retryContent() {
		doRetryContent();
		for (LandscapePart child : myChildren) {
			child.retryContent();
		}
	}

	protected void doRetryContent() {
	}

	/**
	 * Parts whose display object moves with parallax on its own set it in doReflectParallax(); a
	 * part returns true here when its children do that instead.
	 */
	public boolean isParallaxSetInDescendant() {
		return false;
	}

	/**
	 * Unlike the other tree calls, this does not go on to the children.
	 */
	public final void reflectParallax() {
		doReflectParallax();
	}

	protected void doReflectParallax() {
	}

	/**
	 * Display object made for the key from the part's art; null when the part has none.
	 */
	public DisplayObject buildDobForKey(String key) {
		return null;
	}

	public DisplayObject getDob() {
		return myDob;
	}

	public DisplayContainer getContentContainer() {
		return myDob;
	}

	/**
	 * Order: detach, dispose children, then this part's own doDispose(), then its container.
	 */
	public final void dispose() {
		detach();
		for (LandscapePart child : myChildren) {
			child.dispose();
		}
		myChildren.clear();
		doDispose();
		if (myDob != null) {
			myDob.dispose();
			myDob = null;
		}
	}

	protected void doDispose() {
	}
}
