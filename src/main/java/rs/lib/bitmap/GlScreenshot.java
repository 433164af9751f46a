package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a rectangle of the current GL framebuffer into a bitmap; runs on the GL thread.
 */
public class GlScreenshot {
	public static Bitmap capture(int x, int y, int width, int height) {
		// 4 bytes per pixel: a 100x50 rectangle takes 20,000 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		int[] pixels = new int[width * height];
		// GL rows start at the bottom and hold RGBA bytes; bitmap rows start at the top in ARGB.
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int i = (row * width + col) * 4;
				// Masked because Java bytes are signed; 0xff would read as -1.
				int r = buffer.get(i) & 0xff, g = buffer.get(i + 1) & 0xff, b = buffer.get(i + 2) & 0xff, a = buffer.get(i + 3) & 0xff;
				// Flipped vertically: with height 50, GL row 0 lands in bitmap row 49.
				pixels[(height - 1 - row) * width + col] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
