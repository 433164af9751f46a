package yo.app.activity.guide;

/**
 * One step of the guide the main screen shows; the controller knows the step that runs.
 */
public class GuideTask {
	protected final GuideController myController;

	public GuideTask(GuideController controller) {
		myController = controller;
	}

	public void start() {
		myController.setCurrentStep(this);
	}

	public void finish() {
		if (myController.getCurrentStep() == this) myController.setCurrentStep(null);
	}
}
