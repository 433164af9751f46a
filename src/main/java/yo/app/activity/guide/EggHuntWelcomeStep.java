/*
 * Logs an analytics event that records whether a notification opened the welcome, then shows a
 * one-button dialog. The step ends whenever that dialog goes away. fromNotification must be set
 * before start(), because show() reads it.
 */
package yo.app.activity.guide;

import android.content.DialogInterface;
import android.os.Bundle;

import rs.lib.AppHost;
import yo.app.R;

/**
 * Welcomes the user to the egg hunt: eggs hidden in the landscapes.
 */
public class EggHuntWelcomeStep extends GuideTask {
	public boolean fromNotification;

	public EggHuntWelcomeStep(GuideController controller) {
		super(controller);
	}

	@Override
	protected void show() {
		Bundle params = new Bundle();
		params.putBoolean("from_notification", fromNotification);
		AppHost.getInstance().firebaseAnalytics.logEvent("egg_hunt_welcome", params);
		myController.showDialog(myController.builder().setTitle(R.string.guide_egg_hunt_title)
				.setMessage(R.string.guide_egg_hunt_message)
				.setPositiveButton(R.string.guide_egg_hunt_start, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Any dismissal finishes the step and clears the controller's current
						// step: the start button, a cancel, or showDialog replacing the dialog.
						finish();
					}
				}));
	}
}
