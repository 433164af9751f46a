package yo.app.activity.guide;

/**
 * One step of the main screen's guide; while it runs it is the controller's current step.
 */
public abstract class GuideTask {
	protected final GuideController myController;

	public GuideTask(GuideController controller) {
		myController = controller;
	}

	public void start() {
		// The step is current before show() runs, so a show() that finishes at once leaves no
		// current step behind.
		myController.setCurrentStep(this);
		show();
	}

	protected abstract void show();

	protected void finish() {
		// The current step is cleared only if no other step has taken over since this one started.
		if (myController.getCurrentStep() == this) myController.setCurrentStep(null);
	}
}
