package yo.app.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A fragment of MainActivity: the activity hands it new intents, window focus, the back key and
 * its coming to the front.
 */
public class BaseFragment extends Fragment {
	protected View rootView;
	protected boolean isDestroyed = false;
	protected boolean isPaused = false;

	public MainActivity getMainActivity() {
		// Works only while the host is MainActivity; another host fails the cast.
		return (MainActivity) getActivity();
	}

	public void onNewIntent(Intent intent) {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * The activity is resumed and in front.
	 */
	public void markForeground() {
	}

	/**
	 * True when the fragment used the back key.
	 */
	public boolean handleBackPress() {
		// False by default, so the activity handles the back key itself.
		return false;
	}

	/**
	 * The fragment has its view and is neither paused nor destroyed.
	 */
	public boolean isReady() {
		// Any one condition failing means the fragment is not ready.
		return rootView != null && !isPaused && !isDestroyed;
	}
}
