package rs.lib.validation;

/**
 * Runs an action once per invalidation: invalidate() marks it due, validate() runs it if due.
 */
public class ValidateAction {
	private final Runnable myAction;
	private final String myName;
	private boolean myIsValid = true;

	public ValidateAction(Runnable action, String name) {
		myAction = action;
		myName = name;
	}

	public synchronized void invalidate() {
		myIsValid = false;
	}

	public void validate() {
		synchronized (this) {
			if (myIsValid) return;
			myIsValid = true;
		}
		// Runs outside the lock; an invalidate during the run makes the action due again.
		myAction.run();
	}

	@Override
	public String toString() {
		return "ValidateAction " + myName + (myIsValid ? "" : ", invalid");
	}
}
