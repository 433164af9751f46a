package yo.host.ui.organizer;

import rs.lib.event.EventDispatcher;

import yo.app.activity.MainFragment;

/**
 * The menu's organizer: opens the location organizer; onReady tells that it was opened, so the
 * main screen draws its scene once more.
 */
public class OrganizerController {
	public final EventDispatcher onReady = new EventDispatcher();
	private MainFragment myFragment;

	/**
	 * The fragment is held only until release().
	 */
	public OrganizerController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void start() {
		myFragment.openLocationOrganizer();
		// Dispatched right after the organizer is asked to open, not when it closes.
		onReady.dispatch(null);
	}

	public void release() {
		// After release, start() has no fragment to open the organizer with.
		myFragment = null;
	}
}
