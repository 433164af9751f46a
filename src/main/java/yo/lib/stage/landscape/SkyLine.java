package yo.lib.stage.landscape;

import rs.lib.graphics.Vector2;

/**
 * The land's upper outline as a polyline over x (land units): a point is covered by the land
 * when it lies on or below the line. Left of the first and right of the last point the line is
 * level.
 */
public class SkyLine {
	private final float[] myXs;
	private final float[] myYs;

	/**
	 * xs must be ascending, as long as ys and not empty.
	 */
	public SkyLine(float[] xs, float[] ys) {
		myXs = xs;
		myYs = ys;
	}

	public boolean isCovered(Vector2 p) {
		// y grows downward, so "on or below the line" is y >= line.
		return p.y >= getY(p.x);
	}

	private float getY(float x) {
		int n = myXs.length;
		if (x <= myXs[0]) return myYs[0];
		for (int i = 1; i < n; i++) {
			if (x <= myXs[i]) {
				// Linear interpolation. For example, with xs {0, 10} and ys {5, 15}, x = 4 gives k
				// = 0.4 and y = 9.
				float k = (x - myXs[i - 1]) / (myXs[i] - myXs[i - 1]);
				return myYs[i - 1] + k * (myYs[i] - myYs[i - 1]);
			}
		}
		return myYs[n - 1];
	}
}
