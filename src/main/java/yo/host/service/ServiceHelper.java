package yo.host.service;

import android.util.SparseIntArray;

import rs.lib.event.EventDispatcher;
import rs.lib.time.Moment;

import yo.host.LocationChangeEvent;
import yo.lib.model.location.Location;

/**
 * What the widgets share while the host runs: the tracked location and its moment, and the day
 * each forecast widget has selected.
 */
public class ServiceHelper {
    public EventDispatcher onLocationChange = new EventDispatcher();

    /**
     * The home location until a widget sets another.
     */
    private String myLocationId = Location.ID_HOME;
    private Moment myMoment = new Moment();
    /**
     * Keyed by widget id; entries are never removed here.
     */
    private SparseIntArray mySelectedDays = new SparseIntArray();

    public String getLocationId() {
        return myLocationId;
    }

    public Moment getMoment() {
        return myMoment;
    }

    /**
     * Tracks the location and a copy of the moment, then tells the widgets.
     */
    public void setLocation(String locationId, Moment moment) {
        myLocationId = locationId;
        // The caller's moment is copied, so changes it makes later do not leak in; the event then
        // carries this helper's own instance.
        myMoment.copyFrom(moment);
        onLocationChange.dispatch(new LocationChangeEvent(locationId, myMoment));
    }

    public int getSelectedDay(int widgetId) {
        // A widget that never chose a day gets day 0.
        return mySelectedDays.get(widgetId, 0);
    }

    public void setSelectedDay(int widgetId, int day) {
        mySelectedDays.put(widgetId, day);
    }
}
