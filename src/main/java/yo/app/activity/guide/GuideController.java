package yo.app.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;

import rs.lib.locale.Strings;

import yo.app.activity.LandscapePromo;
import yo.app.activity.MainFragment;

/**
 * The guide of the main screen: runs one step at a time and shows the dialogs that push
 * notifications ask for.
 */
public class GuideController {
	private final MainFragment myFragment;
	private GuideTask myCurrentStep;
	private boolean myIsStopped;

	public GuideController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void start() {
		myIsStopped = false;
	}

	public void stop() {
		myIsStopped = true;
		myCurrentStep = null;
	}

	public GuideTask getCurrentStep() {
		return myCurrentStep;
	}

	void setCurrentStep(GuideTask step) {
		myCurrentStep = step;
	}

	void showMessage(String message, final GuideTask step) {
		if (myIsStopped) return;
		new AlertDialog.Builder(myFragment.getActivity()).setMessage(message)
				.setPositiveButton(Strings.get("OK"), null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						step.finish();
					}
				}).show();
	}

	/**
	 * A newer version of the app is needed; offers its store page.
	 */
	public void showUpdateDialog(String title) {
		new AlertDialog.Builder(myFragment.getActivity()).setTitle(title)
				.setMessage(Strings.get("Please update YoWindow"))
				.setPositiveButton(Strings.get("Update"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myFragment.openStorePage();
					}
				})
				.setNegativeButton(Strings.get("Cancel"), null).show();
	}

	/**
	 * Offers the landscape with its preview; "Open" shows it.
	 */
	public void openLandscapeOffer(LandscapePromo promo, String message) {
		new AlertDialog.Builder(myFragment.getActivity()).setIcon(promo.previewResId)
				.setMessage(message != null ? message : Strings.get("New landscape"))
				.setPositiveButton(Strings.get("Open"), openListener(promo.landscapeId))
				.setNegativeButton(Strings.get("Cancel"), null).show();
	}

	public void showOpenLandscapeDialog(String title, String message, String landscapeId) {
		new AlertDialog.Builder(myFragment.getActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(Strings.get("Open"), openListener(landscapeId))
				.setNegativeButton(Strings.get("Cancel"), null).show();
	}

	private DialogInterface.OnClickListener openListener(final String landscapeId) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myFragment.getHostController().setLandscape(landscapeId, false, false);
			}
		};
	}
}
