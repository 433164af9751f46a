package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Erases the sky by colour: the background (sky) colour is read from the top of the photo, and the
 * mask marks every pixel close to it that is reached from the top edge through such pixels.
 */
public class ColorKiller {
	public static final int MASK_COLOR = 0xffff0000;

	/**
	 * Mean colour of the top tenth of the photo (at least one row).
	 */
	public static int findBackgroundColor(Bitmap photo) {
		int width = photo.getWidth();
		// Photos under 10 rows high still sample one row; a height of 25 samples 2 rows.
		int rows = Math.max(1, photo.getHeight() / 10);
		int[] pixels = new int[width * rows];
		photo.getPixels(pixels, 0, width, 0, 0, width, rows);
		// Long sums keep large photos from overflowing; alpha plays no part.
		long r = 0, g = 0, b = 0;
		for (int pixel : pixels) {
			r += Color.red(pixel);
			g += Color.green(pixel);
			b += Color.blue(pixel);
		}
		int n = pixels.length;
		return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
	}

	/**
	 * Returns a mask of the photo's size: MASK_COLOR where the sky is erased, transparent elsewhere.
	 * A pixel is sky when each of its channels is within tolerance of color and it touches the top
	 * row through sky pixels (4-neighbours), so a lake of the sky's colour stays land.
	 */
	public static Bitmap erase(Bitmap photo, int color, int tolerance) {
		int width = photo.getWidth();
		int height = photo.getHeight();
		int[] pixels = new int[width * height];
		photo.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] mask = new int[pixels.length];
		// Each pixel is pushed only once, when it is first marked, so a stack of the pixel count
		// never overflows.
		int[] stack = new int[pixels.length];
		int top = 0;
		for (int x = 0; x < width; x++) {
			if (isClose(pixels[x], color, tolerance)) {
				mask[x] = MASK_COLOR;
				stack[top++] = x;
			}
		}
		while (top > 0) {
			int i = stack[--top];
			int x = i % width;
			// Left and right neighbours are dropped at row ends so the fill does not wrap into the
			// other edge. Up and down indexes outside the image fail the range test.
			int[] next = {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1, i - width, i + width};
			for (int j : next) {
				if (j >= 0 && j < pixels.length && mask[j] == 0 && isClose(pixels[j], color, tolerance)) {
					mask[j] = MASK_COLOR;
					stack[top++] = j;
				}
			}
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(mask, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Tolerance applies to each channel separately and ignores alpha; 0 means an exact match.
	 */
	private static boolean isClose(int pixel, int color, int tolerance) {
		return Math.abs(Color.red(pixel) - Color.red(color)) <= tolerance
				&& Math.abs(Color.green(pixel) - Color.green(color)) <= tolerance
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) <= tolerance;
	}
}
