package yo.app.location;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.model.LocationContext;
import yo.lib.model.location.LocationManager;

/**
 * Keeps the app's location on the location manager's selected one, its weather fresh while the
 * app is started.
 */
public class LocationController extends LocationContext {
	private final LocationManager myManager;

	private final EventListener onManagerChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			select();
		}
	};

	public LocationController(LocationManager manager) {
		super(manager);
		myManager = manager;
		manager.onChange.add(onManagerChange);
		select();
	}

	private void select() {
		String id = myManager.getSelectedId();
		if (id != null) myLocation.setId(id);
	}

	public void setAutoUpdate(boolean value) {
		myLocation.weather.current.setAutoUpdate(value);
		myLocation.weather.forecast.setAutoUpdate(value);
	}

	@Override
	public void dispose() {
		myManager.onChange.remove(onManagerChange);
		setAutoUpdate(false);
		super.dispose();
	}
}
