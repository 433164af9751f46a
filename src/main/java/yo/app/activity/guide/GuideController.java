package yo.app.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.app.R;
import yo.app.YoApp;
import yo.app.activity.LandscapePromo;
import yo.app.activity.MainFragment;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.Options;
import yo.lib.landscape.LandscapeRegistry;

/**
 * The main screen's guide: runs one step at a time (the step that is due when the app starts, or
 * the one a push notification names) and shows the dialogs notifications ask for. What the user
 * has been through is kept in the settings file under "guide".
 */
public class GuideController {
	private MainFragment myFragment;
	private GuideTask myCurrentStep;
	private AlertDialog myDialog;

	public GuideController(MainFragment fragment) {
		myFragment = fragment;
	}

	/**
	 * The app is ready and no notification was tapped: the step that is due starts.
	 */
	public void start() {
		// Only this step is checked at start. It is due from a set launch count on, until it is
		// marked done.
		if (SkyEraserGuide.isDue()) new SkyEraserGuide(this).start();
	}

	public void stop() {
		// After stop() the fragment is null, so builder(), getString() and the dialog listeners
		// must not run again.
		if (myDialog != null) myDialog.dismiss();
		myDialog = null;
		myCurrentStep = null;
		myFragment = null;
	}

	public GuideTask getCurrentStep() {
		return myCurrentStep;
	}

	/**
	 * The notification is about a newer version of the app; offers the store page.
	 */
	public void showUpdateDialog(String title) {
		showDialog(builder().setTitle(title != null ? title : getString(R.string.guide_update_title))
				.setMessage(R.string.guide_update_message)
				.setPositiveButton(R.string.guide_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myFragment.openStorePage();
					}
				})
				.setNegativeButton(R.string.guide_later, null));
	}

	/**
	 * Offers a landscape with its preview picture.
	 */
	public void openLandscapeOffer(LandscapePromo promo, String message) {
		// With adjusted view bounds, the preview keeps its picture's aspect ratio inside the
		// dialog.
		ImageView preview = new ImageView(myFragment.getActivity());
		preview.setImageResource(promo.previewResId);
		preview.setAdjustViewBounds(true);
		showDialog(builder().setView(preview)
				.setMessage(message != null ? message : getString(R.string.guide_landscape_offer))
				.setPositiveButton(R.string.guide_open, openListener(promo.landscapeId))
				.setNegativeButton(R.string.guide_later, null));
	}

	public void showOpenLandscapeDialog(String title, String message, String landscapeId) {
		showDialog(builder().setTitle(title).setMessage(message != null ? message : getString(R.string.guide_landscape_offer))
				.setPositiveButton(R.string.guide_open, openListener(landscapeId))
				.setNegativeButton(R.string.guide_later, null));
	}

	MainFragment getFragment() {
		return myFragment;
	}

	void setCurrentStep(GuideTask step) {
		myCurrentStep = step;
	}

	AlertDialog.Builder builder() {
		return new AlertDialog.Builder(myFragment.getActivity());
	}

	void showDialog(AlertDialog.Builder builder) {
		// Only one guide dialog shows at a time. Dismissing the old one fires its dismiss
		// listener, so a step waiting on it finishes.
		if (myDialog != null) myDialog.dismiss();
		myDialog = builder.show();
	}

	String getString(int id) {
		return myFragment.getString(id);
	}

	static JSONObject getJson(boolean create) {
		// create is set only by writers. Then the main settings are marked changed, so the new
		// "guide" values get saved.
		JSONObject json = JsonUtil.getObject(Options.getInstance().getJson(), "guide", create);
		if (create) Options.getMainInstance().invalidate();
		return json;
	}

	private DialogInterface.OnClickListener openListener(final String landscapeId) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The change is marked here on the UI thread. The landscape itself is set on the
				// GL thread, where the app's location and scene live.
				GeneralPrefs.markLandscapeChanged();
				final YoApp app = myFragment.getHostController();
				app.glThread.post(new Runnable() {
					@Override
					public void run() {
						app.setLandscape(landscapeId, !LandscapeRegistry.isYowindowId(landscapeId), false);
					}
				});
			}
		};
	}
}
