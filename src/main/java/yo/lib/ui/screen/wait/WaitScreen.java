/*
 * A full-stage overlay: a half-transparent black rectangle with a centred label, fading through
 * its own alpha. The label shows the task's error message, else the manager's selected location
 * name, else nothing. Each fade is a runnable reposted every 16 ms, and myFadeStep marks the
 * current one, so a newer fade or instantFadeIn ends the older one.
 */
package yo.lib.ui.screen.wait;

import rs.lib.LibFlags;
import rs.lib.display.ContentBase;
import rs.lib.graphics.Stub;
import rs.lib.task.TaskQueue;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * A dim screen over the stage while a task runs, naming the selected location (or the task's
 * error); it fades in and out over fadeIntervalSec.
 */
public class WaitScreen extends ContentBase {
	private static final int FRAME_MS = 16;
	private static final int BACKGROUND_COLOR = 0x000000;
	private static final float BACKGROUND_ALPHA = 0.5f;

	public interface FinishCallback {
		void onFinish(boolean success);
	}

	public float fadeIntervalSec = 0.5f;
	private final Stub myBackground = new Stub();
	private final TextField myLabel = new TextField(new FontStyle("sans-serif", 16 * LibFlags.displayScale));
	private LocationManager myLocationManager;
	private TaskQueue myTask;
	private Runnable myFadeStep;

	public WaitScreen() {
		myBackground.setColor(BACKGROUND_COLOR);
		myBackground.setAlpha(BACKGROUND_ALPHA);
		addChild(myBackground);
		addChild(myLabel);
		setAlpha(0);
	}

	public void setLocationManager(LocationManager locationManager) {
		myLocationManager = locationManager;
		invalidate();
	}

	/**
	 * The task the screen waits for.
	 */
	public void setTask(TaskQueue task) {
		myTask = task;
		invalidate();
	}

	@Override
	protected void doLayout() {
		// Without a stage there is no size to fill, so layout is skipped.
		if (stage == null) return;
		myWidth = stage.getWidth();
		myHeight = stage.getHeight();
		myBackground.setWidth(myWidth);
		myBackground.setHeight(myHeight);
		myLabel.setText(getText());
		myLabel.validate();
		myLabel.setX((myWidth - myLabel.getWidth()) / 2);
		myLabel.setY((myHeight - myLabel.getHeight()) / 2);
	}

	private String getText() {
		if (myTask != null && myTask.getError() != null) return myTask.getError().getMessage();
		if (myLocationManager == null) return "";
		String id = myLocationManager.resolveId(myLocationManager.getSelectedId());
		LocationInfo info = id == null ? null : LocationInfoCollection.geti().get(id);
		return info == null || info.getName() == null ? "" : info.getName();
	}

	public void instantFadeIn() {
		myFadeStep = null;
		invalidate();
		setAlpha(1);
	}

	public void fadeIn(FinishCallback callback) {
		fadeTo(1, callback);
	}

	public void fadeOut(FinishCallback callback) {
		fadeTo(0, callback);
	}

	/**
	 * A fade replaced by another one before its end reports success=false.
	 */
	private void fadeTo(final float target, final FinishCallback callback) {
		invalidate();
		// This is the alpha change per 16 ms frame, signed by direction. With 0.5 s it is 16/500 =
		// 0.032, about 31 frames from 0 to 1; the 0.01 floor caps a fade at 100 frames, about 1.6
		// s. When alpha is already at the target, the step is 0.
		final float step = Math.max(FRAME_MS / (fadeIntervalSec * 1000), 0.01f) * Math.signum(target - getAlpha());
		myFadeStep = new Runnable() {
			@Override
			public void run() {
				// A newer fade or instantFadeIn has replaced this one, so it ends without touching
				// alpha.
				if (myFadeStep != this) {
					callback.onFinish(false);
					return;
				}
				// A disposed screen stops reposting and calls no callback.
				if (isDisposed()) return;
				float alpha = getAlpha() + step;
				// Setting alpha to the target on the last step keeps it from overshooting.
				if (step == 0 || (step > 0 ? alpha >= target : alpha <= target)) {
					setAlpha(target);
					myFadeStep = null;
					callback.onFinish(true);
					return;
				}
				setAlpha(alpha);
				getThreadController().postDelayed(this, FRAME_MS);
			}
		};
		getThreadController().post(myFadeStep);
	}
}
