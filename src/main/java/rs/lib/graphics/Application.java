package rs.lib.graphics;

import android.opengl.GLES20;

import java.util.concurrent.ConcurrentLinkedQueue;

import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;

/**
 * The GL side of one stage (the Stage made with it, found through Stage.getCurrent()): its
 * thread, its textures and the frame pass. It is made on the GL thread; the GL surface calls
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame there.
 */
public class Application {
	/** GL work queued from the GL thread's code, run at the start of the next frame */
	public final ConcurrentLinkedQueue<Runnable> glQueue = new ConcurrentLinkedQueue<Runnable>();
	public String name;
	/** keep the bitmaps of uploaded textures (filtering 0) so they can be read later */
	public boolean keepBitmaps = false;
	private final ThreadController myThreadController;
	private final TextureManager myTextureManager;
	private boolean mySurfaceCreated;

	public Application(String name) {
		this.name = name;
		// Takes the calling thread's controller, so construction must happen on the GL thread.
		myThreadController = ThreadControllers.current();
		myTextureManager = new TextureManager(this);
	}

	public void dispose() {
		myTextureManager.dispose();
	}

	public ThreadController getThreadController() {
		return myThreadController;
	}

	public TextureManager getTextureManager() {
		return myTextureManager;
	}

	public Texture createTexture() {
		return myTextureManager.createTexture();
	}

	public Texture createTextureFromPath(String path, boolean shared) {
		return myTextureManager.createTextureFromPath(path, shared);
	}

	/**
	 * A new GL context: after the first one every texture is reloaded.
	 */
	public void onSurfaceCreated() {
		// The first context has nothing to reload; later contexts start without the textures of
		// the old one.
		if (mySurfaceCreated) {
			myTextureManager.invalidateTextures();
		}
		mySurfaceCreated = true;
	}

	public void onSurfaceChanged(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// The stage takes the surface size in pixels.
		Stage.getCurrent().setSize(width, height);
	}

	public void onDrawFrame() {
		Runnable r;
		// The queue is drained fully, including items added while draining, before the rest of the
		// frame.
		while ((r = glQueue.poll()) != null) {
			r.run();
		}
		// Deleted here because GL calls need the GL thread with a current context.
		myTextureManager.deleteFreedTextures();
		Stage stage = Stage.getCurrent();
		// Ticking before updateTransform lets moves made by tick listeners show in this frame.
		stage.getTicker().tick();
		stage.updateTransform();
		// Alpha is always 1; clearColor needs at least three components.
		GLES20.glClearColor(stage.clearColor[0], stage.clearColor[1], stage.clearColor[2], 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		drawRecursive(stage);
	}

	private void drawRecursive(DisplayObjectContainer container) {
		for (int i = 0; i < container.children.size(); i++) {
			DisplayObject child = container.children.get(i);
			// A hidden child's whole subtree is skipped.
			if (!child.isVisible()) continue;
			if (child instanceof Image) {
				Texture texture = ((Image) child).getTexture();
				myTextureManager.bindTexture(texture, texture.filtering);
			}
			if (child instanceof DisplayObjectContainer) {
				drawRecursive((DisplayObjectContainer) child);
			}
		}
	}
}
