/*
 * Acts as the root display container for one thread: it owns the per-stage timer, juggler,
 * resource manager, input handler and ticker, and registers itself under its thread so getCurrent
 * can find it. Touch events go to the touch manager. Key events go first to inputEvent listeners
 * and then to the key handler. Size changes update the landscape flag and fire transformChanged.
 * dispatchHit walks a container tree and reports every textured Image under a global point to a
 * callback.
 */
package rs.lib.graphics;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rs.lib.controls.UiManager;
import rs.lib.event.EventDispatcher;
import rs.lib.input.InputHandler;
import rs.lib.matrix.MatrixUtil;
import rs.lib.resource.ResourceManager;
import rs.lib.time.Timer;
import rs.lib.util.DisplayUtil;
import rs.lib.util.Juggler;
import rs.lib.util.Ticker;

public class Stage extends DisplayObjectContainer {	
	public float[] projection = MatrixUtil.identity();
	public float[] view = MatrixUtil.identity();
	public float[] modelView = MatrixUtil.identity();
	public EventDispatcher transformChanged = new EventDispatcher();
	public EventDispatcher inputEvent = new EventDispatcher();
	/**
	 * Red, green and blue in the 0..1 range, filled by setClearColor; there is no alpha slot.
	 */
	protected final float[] clearColor = new float[] { 0, 0, 0 };
	public Application root;	
	
    /**
     * Shared by every thread that creates or disposes a stage, so access goes through a
     * synchronized map; getCurrent reads it.
     */
    private static Map<Thread, Stage> stagesByThread = Collections.synchronizedMap(new HashMap<Thread, Stage>());
    private TouchManager touchManager;
	private InputHandler inputHandler;
	private Ticker ticker;
	private Juggler juggler;
	private Timer timer;
	private ResourceManager resourceManager;
	private int width;
	private int height;
	private boolean landscape;
	private HitPoint hitPoint = new HitPoint();
	private UiManager uiManager = new UiManager();
	private TaskMonitor taskMonitor = new TaskMonitor();
	
	
	public Stage(Application root) {
		this.root = root;
    	// The key is myThread, the same key doDispose removes, so the entry lives exactly as long
    	// as the stage.
    	stagesByThread.put(myThread, this);
		myInteractive = true;
		touchManager = new TouchManager(this);
		timer = new Timer();
		juggler = new Juggler();
		resourceManager = new ResourceManager();
		inputHandler = new InputHandler(this);
		ticker = new Ticker();
	}
	
	@Override
	protected void doDispose() {
		// Dropping the thread entry first means getCurrent on this thread returns null from here
		// on.
		stagesByThread.remove(myThread);
		root = null;
		
		juggler.dispose();
		juggler = null;		
		
		timer.dispose();
		timer = null;

		inputHandler.dispose();
		inputHandler = null;
		
		ticker.dispose();
		ticker = null;
		
		touchManager = null;
	}

	public void onTouchEvent(MotionEvent e, long timeStamp) {
		touchManager.onTouchEvent(e, timeStamp);
	}

	public boolean onKeyEvent(KeyEvent e, long timeStamp) {
		KeyInput input = new KeyInput(e, timeStamp);
		// Listeners get the event first; if any of them marks it consumed, the key handler is
		// skipped and true is returned.
		inputEvent.dispatch(input);
		boolean result;
		
		if (input.consumed) {
			result = true;
		}
		else {
			result = inputHandler.getKeyHandler().handle(input);
		}
		return result;
	}	

	/**
	 * set clear color
	 * @param value
	 */
	public void setClearColor(int value) {
		// Only the low 24 bits are read, e.g. 0xFF8000 gives 1.0, 128/255 ≈ 0.502 and 0.0; any
		// higher byte is ignored.
		clearColor[0] = ((value >> 16) & 0xff) / 255f;
		clearColor[1] = ((value >> 8) & 0xff) / 255f;
		clearColor[2] = (value & 0xff) / 255f;
	}

	/**
	 * update display object transform, should be called sequentially
	 */
	@Override
	protected void updateTransform() {
		// The child count is read once before the loop, so children must not be added or removed
		// while transforms update.
		int l = children.size();
		for (int i = 0; i < l; i++) {
			children.get(i).updateTransform();
		}
	}

	/**
	 * set size
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		// Repeating the current size dispatches nothing. 800x480 sets landscape to true, while a
		// square size counts as not landscape.
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			landscape = width > height;
			
			transformChanged.dispatch(null);
		}
	}

	/**
	 * get width
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * get height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * overridden method to set stage
	 */
	@Override
	public void addChild(DisplayObject child) {
		super.addChild(child);
		// The stage is assigned only after the parent's insertion has run.
		child.setStage(this);
	}

	/**
	 * overridden method to set stage
	 */
	@Override
	public void addChildAt(DisplayObject child, int index) {
		super.addChildAt(child, index);
		child.setStage(this);
	}

	/**
	 * overridden method to set stage
	 */
	@Override
	public void removeChild(DisplayObject child) {
		super.removeChild(child);
		// The stage is cleared only after the child has left the list.
		child.setStage(null);
	}
	
	/**
	 * dispatch hit to images under the point
	 * @param root
	 * @param x
	 * @param y
	 * @param processor
	 */
	public void dispatchHit(DisplayObjectContainer root, float x, float y, HitProcessor processor) {
		hitTestRecursive(root, x, y, processor);
	}
	
	/**
	 * find hit on object in descendants tree
	 * @param root
	 * @param x
	 * @param y
	 * @param processor
	 */
	private void hitTestRecursive(DisplayObjectContainer root, float x, float y, HitProcessor processor) {
		// An invisible container skips its whole subtree, and child containers are checked the
		// same way when recursion reaches them.
		if (root.isVisible()) {
			int l = root.children.size();
			for (int i = 0; i < l; i++) {
				DisplayObject child = root.getChildAt(i);
				if (child instanceof Image) {
					Image childAsImage = (Image)child;
					if (childAsImage.getTexture() != null) {
						// hitPoint is one field reused for every image, so it is reset to the
						// global point each time, because globalToLocal overwrites it in place.
						hitPoint.x = x;
						hitPoint.y = y;
						DisplayUtil.globalToLocal(childAsImage, hitPoint, hitPoint);
						if (childAsImage.hitTest(hitPoint.x, hitPoint.y)) {
							// Every textured image that passes its hit test is reported in child
							// order, not just the topmost one, with local coordinates truncated to
							// int.
							processor.process(childAsImage, (int)hitPoint.x, (int)hitPoint.y);
						}
					}
				}
				
				// An object that is both an Image and a container is tested itself and then
				// descended into.
				if (child instanceof DisplayObjectContainer) {
					hitTestRecursive((DisplayObjectContainer)child, x, y, processor);
				}
			}
		}
	}
	
    public abstract static class HitProcessor {
    	public abstract void process(Image image, int x, int y);
    }

	/**
	 * get input handler
	 * @return
	 */
	public InputHandler getInputHandler() {
		return inputHandler;
	}

	/**
	 * get ticker
	 * @return
	 */
	public Ticker getTicker() {
		return ticker;
	}

	/**
	 * is stage in landscape mode
	 * @return
	 */
	public Boolean isLandscape() {
		// The primitive field is autoboxed into a Boolean.
		return landscape;
	}

	public Juggler getJuggler() {
		return juggler;
	}	

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public TouchManager getTouchManager() {
		return touchManager;
	}

	public UiManager getUiManager() {
		return uiManager;
	}

	public TaskMonitor getTaskMonitor() {
		return taskMonitor;
	}

	/**
	 * get current thread's stage
	 * @return
	 */
	public synchronized static Stage getCurrent() {
		// Returns null for a thread that never created a stage or whose stage has been disposed.
		return stagesByThread.get(Thread.currentThread());
	}

}
