package yo.lib.stage.model;

/**
 * What the sky asks of the landscape below it.
 */
public interface ILandscapeModel {
	boolean wantSky();

	/**
	 * Sky mist and land mist are separate answers, so a landscape may want one without the other.
	 */
	boolean wantSkyMist();

	boolean wantMist();

	/**
	 * 0..1, how much of a sun disc at (x, y) with the radius is seen through the land.
	 */
	float getSunShineThroughLevel(float x, float y, float radius);
}
