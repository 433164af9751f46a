package yo.lib.model.location.weather;

import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

/**
 * A location's current weather and forecast. Changes collect a LocationWeatherDelta; apply()
 * dispatches onChange with it on the location's thread.
 */
public class LocationWeather {
	public final EventDispatcher onChange = new EventDispatcher();
	public final CurrentWeather current;
	public final ForecastWeather forecast;

	private final Location myLocation;
	private LocationWeatherDelta myDelta;

	public LocationWeather(Location location) {
		myLocation = location;
		// Each part subscribes to the shared cache and weather manager when built, so dispose()
		// must be called to unsubscribe them.
		current = new CurrentWeather(this);
		forecast = new ForecastWeather(this);
	}

	public Location getLocation() {
		return myLocation;
	}

	public void dispose() {
		current.dispose();
		forecast.dispose();
	}

	/**
	 * The location resolves to another id: both requests follow it.
	 */
	public void onLocationSwitch() {
		// Both requests are rebuilt and the cached answers read again. Callers must call apply()
		// to dispatch.
		current.updateRequest();
		forecast.updateRequest();
		requestDelta().all = true;
	}

	public void onLocationInfoChange(LocationInfoDelta delta) {
		// A null delta is treated as a full change.
		if (delta == null || delta.all || delta.server) onLocationSwitch();
	}

	public LocationWeatherDelta getDelta() {
		return myDelta;
	}

	LocationWeatherDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationWeatherDelta();
		return myDelta;
	}

	public void apply() {
		if (myDelta == null) return;
		EventData event = new EventData("change", myDelta);
		// Cleared before dispatch so that changes made by listeners start a new delta.
		myDelta = null;
		onChange.dispatch(event);
	}
}
