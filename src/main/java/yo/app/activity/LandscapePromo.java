package yo.app.activity;

/**
 * A landscape the app offers: its id, the version code from which the app has it and the
 * preview picture shown with the offer.
 */
public class LandscapePromo {
	/**
	 * All fields are final and set once in the constructor.
	 */
	public final String landscapeId;
	public final int versionCode;
	public final int previewResId;

	public LandscapePromo(String landscapeId, int versionCode, int previewResId) {
		this.landscapeId = landscapeId;
		this.versionCode = versionCode;
		this.previewResId = previewResId;
	}
}
