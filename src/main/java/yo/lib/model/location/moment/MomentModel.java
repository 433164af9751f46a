package yo.lib.model.location.moment;

import rs.lib.event.Event;
import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.Clock;
import rs.lib.time.Moment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

/**
 * A location at a moment: the moment follows the location's time zone, and weather is what to
 * show then (the current weather while the moment is live, else the forecast for that time).
 * Changes collect a MomentModelDelta; apply() dispatches onChange with it.
 */
public class MomentModel {
	/**
	 * Shared empty Weather shown when there is nothing to show, so weather is never null.
	 * updateWeather compares by identity, so switching back to it counts as a change.
	 */
	private static final Weather NO_WEATHER = new Weather();

	public final EventDispatcher onChange = new EventDispatcher();
	public final Moment moment = new Moment();
	public final Location location;
	public Weather weather = NO_WEATHER;
	public final String name;

	private MomentModelDelta myDelta;
	private String myLocalDay;

	private final EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta) ((EventData) event).data;
			requestDelta().location = delta;
			// The time zone is set before updateWeather so that the local day is worked out in the
			// new zone.
			if (delta.all || delta.info || delta.home) updateTimeZone();
			// The current weather object is updated in place and keeps its identity, so its
			// changes must be flagged here. The identity check in updateWeather cannot see them.
			if (delta.weather != null) requestDelta().weather = true;
			updateWeather();
			moment.apply();
			apply();
		}
	};

	private final EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			requestDelta().moment = true;
			updateWeather();
			apply();
		}
	};

	public MomentModel(Location location, String name) {
		this.location = location;
		this.name = name;
		location.onChange.add(onLocationChange);
		moment.onChange.add(onMomentChange);
		updateTimeZone();
		updateWeather();
		// Leaves a pending delta with all set, so the first apply() after construction always
		// dispatches.
		invalidateAll();
	}

	public void dispose() {
		location.onChange.remove(onLocationChange);
		moment.onChange.remove(onMomentChange);
	}

	public void invalidateAll() {
		requestDelta().all = true;
	}

	public void apply() {
		if (myDelta == null) return;
		EventData event = new EventData("change", myDelta);
		// Cleared before dispatch so listeners that change the model start a new delta instead of
		// adding to the one being sent.
		myDelta = null;
		onChange.dispatch(event);
	}

	private MomentModelDelta requestDelta() {
		if (myDelta == null) myDelta = new MomentModelDelta();
		return myDelta;
	}

	/**
	 * Whether the sun is below the horizon at the moment; false before the location has an id.
	 */
	public boolean isNight() {
		return location.getInfo() != null && location.isNightAtGmt(moment.getGmtDate());
	}

	private void updateTimeZone() {
		LocationInfo info = location.getInfo();
		if (info != null) moment.setTimeZone(info.getTimeZone());
	}

	private void updateWeather() {
		Weather w = null;
		if (location.weather != null) {
			w = moment.isLive() ? location.weather.current.weather : location.weather.forecast.findWeather(moment.getGmtDate());
		}
		if (w == null) w = NO_WEATHER;
		if (w != weather) {
			weather = w;
			requestDelta().weather = true;
		}
		// The day flag is set only when the formatted local date changes, e.g. when the time
		// passes local midnight or the zone moves it.
		String day = Clock.formatDate(moment.getLocalTime());
		if (!day.equals(myLocalDay)) {
			myLocalDay = day;
			requestDelta().day = true;
		}
	}
}
