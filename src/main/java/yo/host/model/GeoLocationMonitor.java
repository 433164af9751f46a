package yo.host.model;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.model.location.LocationManager;

/**
 * The location manager's geo location monitor: while geo location is on it connects to Play
 * services for the device's position; a failed connection goes to the listener (the main screen,
 * which shows the Play services error).
 */
public class GeoLocationMonitor implements GoogleApiClient.OnConnectionFailedListener {
    public interface Listener {
        void onConnectionFailed(ConnectionResult result);
    }

    private LocationManager myManager;
    private GoogleApiClient myClient;
    private Listener myListener;
    private boolean myIsEnabled;

    private EventListener myManagerListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };

    public GeoLocationMonitor(Context context, LocationManager manager) {
        myManager = manager;
        myClient = new GoogleApiClient.Builder(context).addOnConnectionFailedListener(this).build();
        // The client is connected only on the manager's change events, so it stays disconnected
        // until the first one even if geo location is already on.
        manager.onChange.add(myManagerListener);
    }

    public void setListener(Listener listener) {
        myListener = listener;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failure before a listener is set is dropped.
        if (myListener != null) myListener.onConnectionFailed(result);
    }

    private void update() {
        boolean enabled = myManager.isGeoLocationEnabled();
        // Only a switch between on and off connects or disconnects; repeated change events with
        // the same state do nothing.
        if (enabled == myIsEnabled) return;
        myIsEnabled = enabled;
        if (enabled) {
            myClient.connect();
        }
        else {
            myClient.disconnect();
        }
    }
}
