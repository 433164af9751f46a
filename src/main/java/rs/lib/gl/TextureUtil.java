package rs.lib.gl;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.bitmap.BitmapData;

public class TextureUtil {
	/**
	 * Copies the bitmap's pixels (as ARGB_8888, which lies in memory as RGBA) into a direct buffer
	 * for GL.
	 */
	public static BitmapData createBitmapData(Bitmap bitmap) {
		// Other configs are copied to ARGB_8888, since the buffer size assumes 4 bytes per pixel.
		Bitmap source = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		// 256x256 pixels take 262,144 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(source.getWidth() * source.getHeight() * 4).order(ByteOrder.nativeOrder());
		source.copyPixelsToBuffer(buffer);
		// copyPixelsToBuffer leaves the position at the end; rewinding lets GL read from the
		// start.
		buffer.rewind();
		// Only the temporary copy is recycled; the caller's bitmap stays usable.
		if (source != bitmap) source.recycle();
		return new BitmapData(buffer, bitmap.getWidth(), bitmap.getHeight());
	}
}
