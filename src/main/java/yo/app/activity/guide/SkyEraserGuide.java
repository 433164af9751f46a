package yo.app.activity.guide;

import android.content.DialogInterface;

import rs.lib.json.JsonUtil;
import yo.app.R;
import yo.host.model.options.GeneralPrefs;

/**
 * Leads to photo landscapes: invites the user (from the third launch on, or at once when a
 * notification asks) and opens the landscape organizer with its gallery and camera buttons
 * highlighted, until the user has used them or said no.
 */
public class SkyEraserGuide extends GuideTask {
	/**
	 * Compared with >=, so a launch count of 3 or more makes the guide due.
	 */
	private static final int FIRST_LAUNCH = 3;
	public boolean fromNotification;
	private boolean myIsHighlightActive;

	public SkyEraserGuide(GuideController controller) {
		super(controller);
	}

	static boolean isDue() {
		return GeneralPrefs.getLaunchCount() >= FIRST_LAUNCH && !isDone();
	}

	private static boolean isDone() {
		return JsonUtil.getBoolean(GuideController.getJson(false), "skyEraserDone", false);
	}

	private static void markDone() {
		JsonUtil.putBoolean(GuideController.getJson(true), "skyEraserDone", true);
	}

	/**
	 * A notification tap opens the organizer at once; otherwise the user is asked first.
	 */
	@Override
	protected void show() {
		// A notification tap skips the question, and nothing is marked done here. The organizer's
		// dismissal decides.
		if (fromNotification) {
			openOrganizer();
			return;
		}
		myController.showDialog(myController.builder().setTitle(R.string.guide_sky_eraser_title)
				.setMessage(R.string.guide_sky_eraser_message)
				.setPositiveButton(R.string.guide_try, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openOrganizer();
					}
				})
				.setNegativeButton(R.string.guide_no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saying no marks the guide done, so isDue stays false on every later
						// start.
						markDone();
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A plain cancel only ends the step. The guide is due again at the next
						// start.
						finish();
					}
				}));
	}

	private void openOrganizer() {
		// Set before the organizer opens, so the highlight is already on if the organizer asks
		// while opening.
		myIsHighlightActive = true;
		myController.getFragment().openLandscapeOrganizer();
	}

	/**
	 * A notification tap asks for the buttons again even when the guide was done.
	 */
	public boolean isDiscoveryPending() {
		return fromNotification || !isDone();
	}

	/**
	 * The organizer opened by this guide highlights its gallery and camera buttons.
	 */
	public boolean isHighlightActive() {
		return myIsHighlightActive;
	}

	/**
	 * The organizer closed; discovered: the user used the gallery or camera button there. If not,
	 * the guide comes again at a later start.
	 */
	public void onDismissed(boolean discovered) {
		// The step ends either way. Only use of the gallery or camera button marks the guide done.
		myIsHighlightActive = false;
		if (discovered) markDone();
		finish();
	}
}
