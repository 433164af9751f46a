package yo.lib.skyeraser.ui.erase;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.EraserState;

/**
 * A step of the sky eraser. The hosting SkyEraserActivity holds the eraser state and the photo
 * data, moves between steps (navigator), owns the slider panel and saves on complete.
 */
public abstract class SkyEraserBaseFragment extends Fragment {
	private TextView hintView;

	protected abstract String getTitle();

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getTitle());
	}

	/**
	 * The fragment must be hosted by a SkyEraserActivity, otherwise this cast fails.
	 */
	private SkyEraserActivity getSkyEraser() {
		return (SkyEraserActivity) getActivity();
	}

	public EraserState getEraserState() {
		return getSkyEraser().getEraserState();
	}

	public SkyEraserActivity.PhotoData getPhotoData() {
		return getSkyEraser().getPhotoData();
	}

	/**
	 * The activity itself is the navigator.
	 */
	public Navigator getNavigator() {
		return getSkyEraser();
	}

	public SkyEraserPanel getPanel() {
		return getSkyEraser().getPanel();
	}

	public View getContentView() {
		return getView();
	}

	/**
	 * Whether the activity offers "Skip": keep the sky and save the photo as it is.
	 */
	public boolean allowsSkip() {
		return true;
	}

	/**
	 * The sky is marked as kept and the mask is freed before completing, so the saved landscape
	 * keeps the photo's own sky.
	 */
	public void skip() {
		getEraserState().landscapeInfo.setWantSky(false);
		getEraserState().recycleMaskBitmap();
		complete(true);
	}

	/**
	 * The hint view is made once and stays in the container of the first call; later calls only
	 * change its text and show the given container.
	 */
	public void showHint(ViewGroup container, String text) {
		if (hintView == null) {
			hintView = new TextView(getContext());
			hintView.setPadding(16, 16, 16, 16);
			hintView.setBackgroundColor(0xcc000000);
			hintView.setTextColor(0xffffffff);
			container.addView(hintView);
		}
		hintView.setText(text);
		container.setVisibility(View.VISIBLE);
	}

	protected void finishEditing() {
		// Hides the container that holds the hint, not just the hint.
		if (hintView != null) {
			((ViewGroup) hintView.getParent()).setVisibility(View.GONE);
		}
	}

	/**
	 * Ends the sky eraser; updated saves the landscape and returns it, otherwise nothing is saved.
	 */
	protected void complete(boolean updated) {
		finishEditing();
		getSkyEraser().complete(updated);
	}

	public interface Navigator {
		int STEP_CROP = 1;
		int STEP_ERASE_CHOICE = 2;
		int STEP_ERASE = 8;
		int STEP_HORIZON = 9;

		void navigate(int step);
	}
}
