package rs.lib.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.AppHost;
import rs.lib.RsError;
import rs.lib.bitmap.BitmapCache;
import rs.lib.bitmap.BitmapData;
import rs.lib.gl.TextureUtil;

/**
 * Gives a path texture its bitmap: from the bitmap cache when it is there, else decoded on a
 * worker thread from the file (an absolute path) or the asset (a relative path) and put in the
 * cache. The texture is set on the task's thread.
 */
public class TextureLoadTask extends Loader {
	private BitmapData myData;

	public TextureLoadTask(Texture texture) {
		super(texture);
	}

	@Override
	protected void doStart() {
		// A texture that already has its bitmap finishes at once, with no cache lookup and no
		// thread.
		if (myBaseTexture.getBitmap() != null) {
			finish();
			return;
		}
		final String path = myBaseTexture.getPath();
		final boolean shared = myBaseTexture.isShared();
		BitmapData cached = BitmapCache.getInstance().find(path, shared);
		if (cached != null) {
			// A cache hit takes another reference on the shared entry.
			BitmapCache.getInstance().retain(path, shared);
			myBaseTexture.setBitmap(cached);
			finish();
			return;
		}
		// Decoding runs off the task's thread; the texture and cache are touched only after the
		// post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RsError error = decode(path);
				myThreadController.post(new Runnable() {
					@Override
					public void run() {
						// A task cancelled or finished during decoding drops the result, and then
						// nothing goes into the cache.
						if (isCancelled() || isFinished()) return;
						if (error != null) {
							errorFinish(error);
							return;
						}
						// Cached before the texture is set, so later loads of the same path hit
						// the cache.
						BitmapCache.getInstance().put(path, shared, myData);
						myBaseTexture.setBitmap(myData);
						finish();
					}
				});
			}
		}, "TextureLoadTask").start();
	}

	private RsError decode(String path) {
		InputStream in = null;
		try {
			in = path.startsWith("/") ? new FileInputStream(path) : AppHost.getInstance().getContext().getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream returns null for data it can't decode instead of throwing.
			if (bitmap == null) return new RsError("error", "Can't decode " + path);
			myData = TextureUtil.createBitmapData(bitmap);
			bitmap.recycle();
			return null;
		}
		catch (IOException e) {
			return new RsError(e);
		}
		finally {
			if (in != null) {
				try {
					// A failed close is ignored, because the result is already decided.
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	public static class Factory extends Loader.TextureLoader {
		private final Texture myTexture;

		public Factory(Texture texture) {
			myTexture = texture;
		}

		@Override
		public Loader create() {
			return new TextureLoadTask(myTexture);
		}
	}
}
