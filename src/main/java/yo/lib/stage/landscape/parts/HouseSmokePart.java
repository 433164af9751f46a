package yo.lib.stage.landscape.parts;

import yo.lib.stage.landscape.LandscapePart;

/**
 * Smoke rising from a chimney at a point of the land, at the given distance (meters).
 */
public class HouseSmokePart extends LandscapePart {
	private final float myDistance;
	private float myX;
	private float myY;

	public HouseSmokePart(float distance) {
		super("smoke");
		myDistance = distance;
	}

	/**
	 * Given in land units and scaled on attach; a change takes effect at the next attach.
	 */
	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
	}

	@Override
	protected void doAttach() {
		getDob().distance = myDistance;
		getDob().setX(myX * getLandscape().getVectorScale());
		getDob().setY(myY * getLandscape().getVectorScale());
	}
}
