package yo.host.ui;

import yo.app.activity.MainFragment;

/**
 * The host's user interface parts on the main screen. Only its life cycle is written so far.
 */
public class HostUiController {
	private MainFragment myFragment;

	public HostUiController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void release() {
		myFragment = null;
	}
}
