package yo.app.activity.guide;

/**
 * Points at the landscape organizer's gallery and camera buttons, where photo landscapes are
 * made, until the user has seen them.
 */
public class SkyEraserGuide extends GuideTask {
	public boolean fromNotification;
	private boolean myIsDiscoveryPending = true;

	public SkyEraserGuide(GuideController controller) {
		super(controller);
	}

	public boolean isDiscoveryPending() {
		return myIsDiscoveryPending;
	}

	public boolean isHighlightActive() {
		return myController.getCurrentStep() == this;
	}

	/**
	 * The organizer was closed; discovered: the user reached the buttons.
	 */
	public void onDismissed(boolean discovered) {
		myIsDiscoveryPending = !discovered;
		finish();
	}
}
