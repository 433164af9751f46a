package yo.app.activity.guide;

import rs.lib.locale.Strings;

/**
 * Welcomes the user to the egg hunt in the landscape.
 */
public class EggHuntWelcomeStep extends GuideTask {
	public boolean fromNotification;

	public EggHuntWelcomeStep(GuideController controller) {
		super(controller);
	}

	@Override
	public void start() {
		super.start();
		myController.showMessage(Strings.get("Easter eggs are hidden in the landscape. Find them!"), this);
	}
}
