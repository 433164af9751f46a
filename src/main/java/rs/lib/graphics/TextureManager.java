/*
 * Keeps the list of registered textures and uploads each one to the GPU lazily, the first time it
 * is bound on the GL thread. Textures wait in pendingUpload from registration until that first
 * upload. Unregistering queues a texture's GL name in freedTextureIds, and deleteFreedTextures
 * deletes the queued names later. invalidateTextures drops every GL name, queues all textures for
 * upload again and runs their loaders in a TaskQueue. Upload memory is tracked in whole megabytes
 * in textureMemoryMb.
 */
package rs.lib.graphics;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Vector;

import rs.lib.Log2;
import rs.lib.bitmap.BitmapCache;
import rs.lib.bitmap.BitmapData;
import rs.lib.event.EventDispatcher;
import rs.lib.task.TaskQueue;

public class TextureManager {
	public final EventDispatcher onReloaded = new EventDispatcher();
	/**
	 * Integer megabytes added per upload and subtracted per unregister; textures under 1 MB add
	 * nothing.
	 */
	public double textureMemoryMb = 0;
	
	private Application context;
	/**
	 * GL names waiting for glDeleteTextures; a Vector, so each single call on it is synchronized.
	 */
	private Vector<Integer> freedTextureIds = new Vector<Integer>();
	private ArrayList<Texture> textures = new ArrayList<Texture>();	
	/**
	 * Registered textures that do not yet have a GL name.
	 */
	private ArrayList<Texture> pendingUpload = new ArrayList<Texture>();
	private TaskQueue reloadTask = null;
	/**
	 * Created lazily by getFramebuffer; -1 means none exists yet.
	 */
	private int framebuffer = -1;
	
	
	/**
	 * constructor
	 * @param context
	 */
	public TextureManager(Application context) {
		this.context = context;
	}

	/**
	 * dispose
	 */
	public void dispose() {
		if (framebuffer != -1) {
			GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
			framebuffer = -1;
		}
		
		freedTextureIds.clear();
		freedTextureIds = null;
		
		textures.clear();
		textures = null;
		
		pendingUpload.clear();
		pendingUpload = null;
		
		context = null;
	}
	
	/**
	 * get reload task
	 * @return
	 */
	public TaskQueue getReloadTask() {
		return reloadTask;
	}

	/**
	 * update texture rectangle
	 * @param texture 
	 * @param x
	 * @param y
	 * @param bitmap
	 */
	public void texSubImage2D(final Texture texture, final int x, final int y, final Bitmap bitmap) {
		// Only the check runs on the calling thread. The upload is queued on glQueue, where
		// bindTexture first uploads the base image if it is still missing.
		if (!textures.contains(texture)) {
			throw new RuntimeException("TextureManager.texSubImage2D(), texture is missing in myTextures, path=" + texture.getPath());
		}
		context.glQueue.add(new Runnable() {
			
			@Override
			public void run() {
				bindTexture(texture, texture.filtering);
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
				if (Log2.enabled) {
					// Error flags are read only when logging is enabled.
					checkError("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight() + ", baseTexture.width=" + texture.getWidth() + ", baseTexture.height=" + texture.getHeight());
				}				
			}
		});
	}

	/**
	 * create new empty texture
	 * @return
	 */
	protected Texture createTexture() {
		return new Texture(this);
	}

	/**
	 * create texture from path
	 * @param path
	 * @param shared
	 * @return
	 */
	protected Texture createTextureFromPath(String path, boolean shared) {
		return new Texture(this, path, shared);
	}

	/**
	 * bind texture, upload to GPU if not loaded, update texture parameters from texture filtering mode
	 * @param texture
	 * @param filtering
	 * @return	texture was bind
	 */
	protected boolean bindTexture(Texture texture, int filtering) {
		// A call from the main thread is only logged; execution continues.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			Log2.error("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());
		}
		boolean result = false;
		boolean isUploaded = (texture.glName != -1);
		// A texture with no GL name and no bitmap yields false and nothing is bound.
		if (!isUploaded) {
			BitmapData bitmap = texture.getBitmap();
			if (bitmap != null) {
				int pos = pendingUpload.indexOf(texture);
				if (pos != -1) {
					pendingUpload.remove(pos);
				}
				
				if (Log2.verbose) Log2.debug("bindBaseTexture(), path=" + texture.getPath() + ", texture.repeatMode=" + texture.isRepeat() + ", filtering=" + filtering + ", name=" + context.name);
				int[] textureNames = new int[1];
				GLES20.glGenTextures(1, textureNames, 0);
				texture.glName = textureNames[0];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glName);        	            
	            
		        int width = texture.getWidth();
		        int height = texture.getHeight();
		        // Integer division, e.g. 1024x1024 gives 4, 512x512 gives 1, and 256x256 gives
		        // 262144/1048576 = 0.
		        int size = width * height * 4 / 1024 / 1024; // (1024x1024 texture takes 4 Mb)        		        
		        textureMemoryMb += size;
				
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture.getBitmap().getBuffer());
				// Reset so that filtering mode 2 generates mipmaps for the image just uploaded.
				texture.mipmapGenerated = false;
				applyWrap(texture);
				applyFilter(texture, filtering);
				// Decided by the texture's own filtering field, not the argument just applied.
				// Mode 0 frees the bitmap unless keepBitmaps is set, mode 2 always frees it, and
				// any other mode keeps it.
				switch (texture.filtering) {
					case 0:
						if (!context.keepBitmaps) {
							texture.unload();
						}
						break;
					case 2:
						texture.unload();
						break;
					default:
				}
				result = true;
			}
		}
		else {
			// Wrap and filter are reapplied on every bind, so later changes to repeat or filtering
			// take effect.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glName);
			applyWrap(texture);
			applyFilter(texture, filtering);
			result = true;
		}
		
		return result; 	
	}

    protected void checkError(String prefix) {
    	// glGetError returns one flag per call, so it is read until it returns 0 to clear all
    	// pending errors.
    	do {
    		int error = GLES20.glGetError();
    		if (error == 0) break;
    		Log2.warning(prefix + ", glError " + error);
    	}
    	while (true);
    }

	/**
	 * register texture
	 * @param texture
	 */
	public void registerTexture(Texture texture) {
		// Must run on the thread controller's thread; registering the same texture twice throws.
		if (context.getThreadController().getThread() != Thread.currentThread()) {
			throw new RuntimeException("Not GL thread");
		}
		
		if (textures.contains(texture)) {
			throw new RuntimeException("Texture is already registered");
		}
		
		textures.add(texture);
		// A new texture waits here until its first successful bind.
		pendingUpload.add(texture);	
	}
	
	/**
	 * unregister texture
	 * @param texture
	 */
	protected void unregisterTexture(Texture texture) {
		// The thread check is skipped once the thread controller is disposed.
		if (!context.getThreadController().isDisposed() && context.getThreadController().getThread() != Thread.currentThread()) {
			throw new RuntimeException("Not GL thread");
		}
		// Only uploaded textures own a GL name; it is deleted later by deleteFreedTextures, not
		// here.
		if (texture.glName != -1) {
			freedTextureIds.add(texture.glName);
			
	        int width = texture.getWidth();
	        int height = texture.getHeight();
	        // The same integer megabytes that bindTexture added on upload.
	        double mb = width * height * 4 / 1024 / 1024;
	        textureMemoryMb -= mb;
	        
	        if (Log2.verbose) Log2.debug("Unregister texture, " + texture.getWidth() + "x" + texture.getHeight() + ", mb=" + mb + ", path=" + texture.getPath() + ", name=" + context.name);
		}
		else {
			if (Log2.verbose) Log2.debug("Unregister texture, texture was not bind, path=" + texture.getPath() + ", skipped, name=" + context.name);
		}
		
		textures.remove(texture);
		int pos = pendingUpload.indexOf(texture);
		if (pos != -1) {
			pendingUpload.remove(texture);
		}
	}
	
	/**
	 * check if texture is registered in texture manager
	 * @param texture
	 * @return
	 */
	public boolean containsTexture(Texture texture) {
		return textures.contains(texture);
	}
	
	/**
	 * delete freed textures, freed textures collection is read and cleaned
	 */
	protected void deleteFreedTextures() {
        if (Log2.enabled && Log2.verbose) BitmapCache.getInstance().printState();    
		
		// Each name is deleted with its own call, then the queue is emptied.
		if (!freedTextureIds.isEmpty()) {
			int size = freedTextureIds.size();
		    for (int i = 0; i < size; i++) {
		    	int id = freedTextureIds.get(i);
	            GLES20.glDeleteTextures(1, new int[] { id }, 0);
	        }
	
	        freedTextureIds.clear();
		}
	}	
	
	/**
	 * invalidate all textures, reload all textures
	 */
	protected void invalidateTextures() {
        if (Log2.verbose) {
        	Log2.debug("RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" + textures.size() + ", name=" + context.name);
        }
        
        // Starts again from zero; bindTexture adds each texture back as it is uploaded again.
        textureMemoryMb = 0;
        
        reloadTask = new TaskQueue();
        reloadTask.setName("TextureManager.ReloadTask");
        
        pendingUpload.clear();
        
        int l = textures.size();
        for (int i = 0; i < l; i++) {
        	final Texture texture = textures.get(i);
        	// Old names are dropped without glDeleteTextures, and freedTextureIds is cleared
        	// below, so only names created afterwards are ever deleted.
        	texture.glName = -1;
        	
        	pendingUpload.add(texture);
        	
        	// One load task per texture, queued in registration order.
        	reloadTask.add(texture.loader.create());
        }
        
        freedTextureIds.clear();
        if (framebuffer != -1) {
        	GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
        	framebuffer = -1;
        }
        
        // Listeners hear of the reload before the load tasks start.
        onReloaded.dispatch(null);
        
        reloadTask.start();
	}
	
	/**
	 * apply texture filter
	 * @param texture
	 * @param filtering
	 */
	private void applyFilter(Texture texture, int filtering) {
		// 0 is nearest, 1 is linear, and 2 is linear with mipmaps; any other value leaves the
		// parameters unchanged.
		switch (filtering) {
			case 0:
		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		        break;
			case 1:
		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		        break;
			case 2:
		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);

		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		        // Mipmaps are built once per upload, not on every bind.
		        if (!texture.mipmapGenerated) {
		        	GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		        	texture.mipmapGenerated = true;
		        }
		        break;
		}
	}

	/**
	 * apply texture wrap mode
	 * @param texture
	 */
	private void applyWrap(Texture texture) {
		if (texture.isRepeat())	{
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}
		else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	/**
	 * get framebuffer id
	 * @return
	 */
	public int getFramebuffer() {
		// Created on first use; dispose and invalidateTextures reset it to -1 so the next call
		// creates a new one.
		if (framebuffer == -1) {
			int framebuffers[]  = new int[1];
			GLES20.glGenFramebuffers(1, framebuffers, 0);
			framebuffer = framebuffers[0];
		}
		return framebuffer;
	}

	/**
	 * get textures
	 * @return
	 */
	public ArrayList<Texture> getTextures() {
		// Returns the internal list itself, so changes made by the caller change the manager's
		// state.
		return textures;
	}

	/**
	 * get pending upload textures
	 * @return
	 */
	public ArrayList<Texture> getPendingUpload() {
		return pendingUpload;
	}

}
