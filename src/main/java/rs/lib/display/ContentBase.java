package rs.lib.display;

import rs.lib.event.EventDispatcher;
import rs.lib.graphics.DisplayContainer;
import rs.lib.graphics.Stage;

/**
 * A container that lays itself out: invalidate() marks it, and doLayout() runs once on its
 * thread after the calls of the moment (or at once through validate()), while it is on a stage.
 * Its size is what doLayout measured; onResize tells about changes.
 */
public class ContentBase extends DisplayContainer {
	public EventDispatcher onResize = new EventDispatcher();
	protected boolean myIsPlay = true;
	private boolean myIsValid = false;
	private boolean myIsValidationPosted = false;
	private boolean myIsContentVisible = false;

	private final Runnable myValidate = new Runnable() {
		@Override
		public void run() {
			// Cleared before validating, so an invalidate during doLayout can post another pass.
			myIsValidationPosted = false;
			// A content disposed while its pass was queued is skipped.
			if (!isDisposed()) validate();
		}
	};

	public void invalidate() {
		myIsValid = false;
		postValidation();
	}

	public void validate() {
		if (myIsValid) return;
		// Marked valid first, so a doLayout that invalidates again gets another pass.
		myIsValid = true;
		doLayout();
	}

	protected void doLayout() {
	}

	private void postValidation() {
		// At most one pass is queued at a time; off a stage nothing is posted until setStage.
		if (stage == null || myIsValidationPosted) return;
		myIsValidationPosted = true;
		getThreadController().post(myValidate);
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// Picks up invalidations made while the content was off a stage.
		if (!myIsValid) postValidation();
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	/**
	 * The host shows the content by this flag; doLayout of a hidden content may skip its work.
	 */
	public void setContentVisible(boolean value) {
		// An equal value is ignored, so it causes no extra layout.
		if (myIsContentVisible == value) return;
		myIsContentVisible = value;
		invalidate();
	}

	public boolean isContentVisible() {
		return myIsContentVisible;
	}

	public void setPlay(boolean value) {
		// doContentPlay runs only on a real change.
		if (myIsPlay == value) return;
		myIsPlay = value;
		doContentPlay(value);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	protected void doContentPlay(boolean isPlay) {
	}
}
