package yo.host.ui.organizer;

import rs.lib.event.EventDispatcher;

import yo.app.activity.MainFragment;

/**
 * Opens the organizer of locations and landscapes; onReady tells it closed and the scene may have
 * changed. Only its entry point is written so far: it opens the location organizer.
 */
public class OrganizerController {
	public final EventDispatcher onReady = new EventDispatcher();
	private MainFragment myFragment;

	public OrganizerController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void start() {
		myFragment.openLocationOrganizer2();
		onReady.dispatch(null);
	}

	public void release() {
		myFragment = null;
	}
}
