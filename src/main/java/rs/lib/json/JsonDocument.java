package rs.lib.json;

import org.json.JSONObject;

import rs.lib.AppHost;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.validation.ValidateAction;

/**
 * A JSON tree that is changed in place. invalidate() marks it changed and runs doValidate() (e.g.
 * saving) once, later on the main thread; apply() validates now and dispatches onChange.
 */
public class JsonDocument {
	public EventDispatcher onChange = new EventDispatcher();
	private JSONObject myData = new JSONObject();

	private final ValidateAction myValidateAction = new ValidateAction(new Runnable() {
		@Override
		public void run() {
			doValidate();
		}
	}, "JsonDocument.validate()");

	private final Runnable myDeferredValidate = new Runnable() {
		@Override
		public void run() {
			// Cleared before validating, so an invalidate made during doValidate posts a new run.
			myIsValidatePosted = false;
			myValidateAction.validate();
		}
	};
	private boolean myIsValidatePosted = false;

	public JSONObject getData() {
		return myData;
	}

	public JSONObject getJson() {
		return myData;
	}

	/**
	 * Takes the tree as the document's data.
	 */
	public void read(JSONObject json) {
		// The tree is taken as given, not copied, so the caller's later edits show in the
		// document.
		myData = json;
	}

	public void invalidate() {
		myValidateAction.invalidate();
		// Any number of invalidations before the posted run shares that one validation.
		if (myIsValidatePosted) return;
		myIsValidatePosted = true;
		AppHost.getInstance().mainThreadController.post(myDeferredValidate);
	}

	public void apply() {
		// Validates on the calling thread, then notifies listeners.
		myValidateAction.validate();
		onChange.dispatch(new Event("change"));
	}

	protected void doValidate() {
	}
}
