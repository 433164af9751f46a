package rs.lib.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import rs.lib.Log2;
import rs.lib.bitmap.BitmapCache;
import rs.lib.bitmap.BitmapData;
import rs.lib.event.EventDispatcher;

/**
 * Wraps one GL texture and the bitmap it is uploaded from. glName stays -1 until the manager
 * uploads it, and is reset to -1 when textures are invalidated.
 */
public class Texture {
	public EventDispatcher onChanged = new EventDispatcher();
	
	private TextureManager manager;
	public LoadTask.Factory loader = null;
	public int glName = -1;
	public int handle = -1;
	public int state = 0;
	public int filtering = 0;
	public float opacity = 1;
	/** dpi folder index the bitmap was taken from (see LibFlags.getDpiScale), -1 when unknown */
	public int dpi = -1;
	
	private boolean shared = false;
	private String path;
	private boolean registered;
	private int width = -1;
	private int height = -1;
	private boolean disposed = false;
	private boolean repeat = false;
	
	protected boolean mipmapGenerated = false;	
	
	private BitmapData bitmap = null;
	
	
	/**
	 * constructor
	 * @param manager
	 */
	protected Texture(TextureManager manager) {
		this.manager = manager;
	}
	
	/**
	 * constructor
	 * @param manager
	 * @param path
	 * @param shared
	 */
	protected Texture(TextureManager manager, String path, boolean shared) {
		this(manager);		
		this.path = path;
		this.shared = shared;
								
		// A bitmap already in the cache is retained here so that unload() can release it later.
		// Without a cached bitmap the texture stays unregistered until setBitmap() is called.
		BitmapData data = BitmapCache.getInstance().find(path, shared);
		if (data != null) {
			BitmapCache.getInstance().retain(path, shared);
			setBitmap(data);
		}
		
		loader = new TextureLoadTask.Factory(this);
	}
	
	/**
	 * dispose the texture
	 */
	public void dispose() {
		// A second dispose only logs, so the cache release and manager unregistration happen once.
		if (disposed) {
			Log2.warning("texture is already disposed, skipped, path=" + path);
		}
		else {
			disposed = true;
			unload();
			manager.unregisterTexture(this);
		}
	}
	
	/**
	 * replace bitmap
	 * @param data
	 */
	public void replaceBitmap(BitmapData data) {
		// Clearing path makes unload() recycle this bitmap instead of releasing a cache entry, so
		// a cached bitmap held until now is released here.
		if (path != null && bitmap != null) BitmapCache.getInstance().release(path, shared);
		path = null;
		setBitmap(data);		
	}
	
	/**
	 * set repeat mode
	 * @param mode
	 */
	public void setRepeat(boolean mode) {
		if (repeat != mode) {
			repeat = mode;
		}
	}

	/**
	 * get width
	 * @return
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * get height
	 * @return
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * get path
	 * @return
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * get shared flag
	 * @return
	 */
	public boolean isShared() {
		return shared;
	}
	
	/**
	 * is texture disposed
	 * @return
	 */
	public boolean isDisposed() {
		return disposed;
	}
	
	/**
	 * get bitmap data
	 * @return
	 */
	public BitmapData getBitmap() {
		return bitmap;
	}
		
	/**
	 * get repeat mode
	 * @return
	 */
	public boolean isRepeat() {
		return repeat;
	}

	/**
	 * set bitmap
	 * @param bitmap
	 */
	public void setBitmap(BitmapData bitmap) {
		this.bitmap = bitmap;
		// bitmap must not be null; its size is read at once.
		width = this.bitmap.getWidth();
		height = this.bitmap.getHeight();
		
		// Registration happens on the first bitmap only and must run on the GL thread, because
		// registerTexture throws otherwise.
		if (!registered) {
			manager.registerTexture(this);
			registered = true;
		}
		
		onChanged.dispatch(null);
	}
	
	/**
	 * unload bitmap data
	 */
	protected void unload() {
		// A bitmap without a path is owned by this texture and recycled. A bitmap with a path
		// belongs to the cache and is only released.
		if (path == null && bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		else if (bitmap != null) {
			bitmap = null;
			BitmapCache.getInstance().release(path, shared);
		}
	}

	/**
	 * read pixel
	 * @param x
	 * @param y
	 * @return
	 */
	public long readPixel(int x, int y) {
		// This value is returned when the texture has never been uploaded.
		long result = 0x00ffffff;
		boolean isCreated = (glName != -1);
		if (isCreated) {	
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, manager.getFramebuffer());
			checkError("glBindFramebuffer");
			
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, glName, 0);
			checkError("glFramebufferTexture2D");
			
			ByteBuffer bytes = ByteBuffer.allocate(4);
			GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bytes);
			checkError("glReadPixels");
			
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			checkError("glBindFramebuffer");
			
			// Bytes are read as RGBA and repacked as ARGB. For example, R=0x11, G=0x22, B=0x33,
			// A=0xFF gives 0xFF112233.
			result = (((long)bytes.get(3) & 0xff) << 24) + (((long)bytes.get(0) & 0xff) << 16) + (((long)bytes.get(1) & 0xff) << 8) + ((long)bytes.get(2) & 0xff);
		}		
		return result;
	}
    
    /**
     * check glGetError() result and display it with prefix
     * @param prefix
     */
    protected void checkError(String prefix) {
    	// Drains every pending GL error, since glGetError returns one flag per call.
    	do {
    		int error = GLES20.glGetError();
    		if (error == 0) break;
    		Log2.warning(prefix + ", glError " + error);
    	}
    	while (true);        	
    }

	public TextureManager getManager() {
		return manager;
	}
}
