/*
 * Wraps a pixel buffer with its size; after recycle() drops the buffer reference, getBuffer()
 * returns null.
 */
package rs.lib.bitmap;

import java.nio.ByteBuffer;

/**
 * Pixels ready for glTexImage2D: RGBA bytes, row by row.
 */
public class BitmapData {
	private ByteBuffer myBuffer;
	private final int myWidth;
	private final int myHeight;

	public BitmapData(ByteBuffer buffer, int width, int height) {
		myBuffer = buffer;
		myWidth = width;
		myHeight = height;
	}

	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	public ByteBuffer getBuffer() {
		return myBuffer;
	}

	/**
	 * BitmapCache calls this when the last holder releases the bitmap.
	 */
	public void recycle() {
		myBuffer = null;
	}
}
