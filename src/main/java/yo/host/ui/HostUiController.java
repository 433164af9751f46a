package yo.host.ui;

import yo.app.activity.MainFragment;

/**
 * The host's user interface on the main screen, from the screen's creation to its release. The
 * main screen asks nothing else of it: the host's screens are opened by MainFragment itself.
 */
public class HostUiController {
	private MainFragment myFragment;

	public HostUiController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void release() {
		// Drops the fragment so a released controller no longer holds the screen.
		myFragment = null;
	}
}
