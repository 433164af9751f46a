package rs.lib.matrix;

/**
 * 4x4 matrices in column-major float arrays, as GL takes them; a colour transform is such a
 * matrix whose diagonal multiplies red, green, blue and alpha.
 */
public class MatrixUtil {
	/**
	 * Only the diagonal is set to 1; every other entry stays 0 from the new array.
	 */
	public static float[] identity() {
		float[] m = new float[16];
		m[0] = m[5] = m[10] = m[15] = 1;
		return m;
	}

	/**
	 * Tints by the RGB bytes of color (the alpha byte is ignored) and multiplies alpha.
	 */
	public static void setColorTransform(float[] ct, int color, float alpha) {
		// Each byte becomes a 0..1 factor, e.g. color 0xff8000 gives red 1, green 128/255 ≈ 0.502
		// and blue 0.
		ct[0] = ((color >> 16) & 0xff) / 255f;
		ct[5] = ((color >> 8) & 0xff) / 255f;
		ct[10] = (color & 0xff) / 255f;
		ct[15] = alpha;
	}
}
