package yo.app.activity;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.YoApp;
import yo.app.hud.DrawerPanel;
import yo.host.model.options.DrawerPrefs;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.Options;

/**
 * Keeps the app's UI state on the settings: immersive system bars, and the drawer opened on
 * start when it was left open.
 */
public class StateController {
	private final MainFragment myFragment;

	private final EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	public StateController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void start() {
		update();
		DrawerPanel drawer = myFragment.getHostController().getAppView().hud.getDrawerPanel();
		// expand() takes the drawer to state 0, the open one
		if (DrawerPrefs.isOpen() && !drawer.isExpanded()) drawer.expand();
		// The listener is added only after the first update, so later setting changes keep the UI
		// in step. release() must run to remove it.
		Options.getInstance().onChange.add(onOptionsChange);
	}

	public void release() {
		Options.getInstance().onChange.remove(onOptionsChange);
	}

	private void update() {
		YoApp app = myFragment.getHostController();
		boolean immersive = GeneralPrefs.isImmersive();
		// Every options change calls this, so only a real change of the immersive setting touches
		// the UI state and redraws the HUD.
		if (app.getUiState().immersive == immersive) return;
		app.getUiState().immersive = immersive;
		app.getAppView().hud.invalidate();
	}
}
