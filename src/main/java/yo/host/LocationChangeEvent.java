package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * The location (and moment) tracked for the widgets has changed.
 */
public class LocationChangeEvent extends Event {
    public static final String CHANGE = "change";

    public final String locationId;
    /**
     * May be shared with the sender: ServiceHelper passes its own Moment, which later changes
     * overwrite.
     */
    public final Moment moment;

    public LocationChangeEvent(String locationId, Moment moment) {
        super(CHANGE);
        this.locationId = locationId;
        this.moment = moment;
    }
}
