package yo.lib.stage.sky.model;

/**
 * Geometry of the sky as the landscape lays it out: location, size in sky units and the scale
 * from sky units to pixels.
 */
public class SkyModel {
	/**
	 * Sky width, in sky units, that the sky art is made for.
	 */
	public static final float DEFAULT_WIDTH = 800;

	/**
	 * Distance of the sky in meters, for parallax.
	 */
	private static final float DISTANCE = 10000;

	private float myX;
	private float myY;
	/**
	 * Width starts at DEFAULT_WIDTH, while height and position stay 0 until setSize and
	 * setLocation are called.
	 */
	private float myWidth = DEFAULT_WIDTH;
	private float myHeight;
	/**
	 * 1 is one sky unit per pixel until setScale is called.
	 */
	private float myScale = 1;
	private float mySunAzimuthWidth;

	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
	}

	public void setSize(float width, float height) {
		myWidth = width;
		myHeight = height;
	}

	public void setScale(float scale) {
		myScale = scale;
	}

	/**
	 * Width, in sky units, over which the sun moves through its azimuth range.
	 */
	public void setSunAzimuthWidth(float width) {
		mySunAzimuthWidth = width;
	}

	public float getX() {
		return myX;
	}

	public float getY() {
		return myY;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public float getScale() {
		return myScale;
	}

	public float getDistance() {
		// Fixed: changing the size or the scale does not change the distance.
		return DISTANCE;
	}
}
