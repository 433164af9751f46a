/*
 * Holds one Location, a MomentModel built over it, and a separate Moment that starts as a copy of
 * the model's moment so that the notification can move it away from live time on its own. dispose
 * releases the model and the location and nulls both, so getModel and getLocation then return null
 * while getMoment still works.
 */
package yo.host.notification;

import rs.lib.time.Moment;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class NotificationModel {
    private Moment moment;
    private Location location;
    private MomentModel model;

    public NotificationModel() {
        moment = new Moment();
        location = new Location(Host.getInstance().getHostModel().getLocationManager(), "Notification");
        location.weather.current.presentationSafeExpirationAge = true;
        model = new MomentModel(location, "Notification moment model");
        model.apply();
        moment.copyFrom(model.moment);
    }

    public void dispose() {
        model.dispose();
        model = null;
        location.dispose();
        location = null;
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getModel() {
        return model;
    }

    public Moment getMoment() {
        return moment;
    }

}
