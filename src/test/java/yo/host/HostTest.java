/*
 * Checks the Host application under Robolectric. It covers startup state (the options file path
 * and the default location list when no settings file exists), a geolocation failure reported
 * through GeoLocationMonitor's listener, and one HostState licence flag that is read by both
 * HostState and NotificationSettings and survives a new HostState.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.common.ConnectionResult;

import yo.host.model.GeoLocationMonitor;
import yo.host.model.HostState;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void startLoadsOptions() {
        Host host = Host.getInstance();
        // Robolectric creates the application class declared for the app, so Host.getInstance()
        // must be that same object.
        assertSame(RuntimeEnvironment.getApplication(), host);
        assertNull(host.startupError);
        assertEquals(new File(host.getFilesDir(), "options.json").getAbsolutePath(), Options.getInstance().filePath);
        // no settings file yet: the demo cities are the locations
        assertEquals(Arrays.asList("gn:3067696", "gn:5128581", "gn:2775220", "gn:1850147", "gn:5368361", "gn:2643743"),
                host.getHostModel().getLocationManager().getIds());
        // The location entry for this id is expected to be named "New York City".
        assertEquals("New York City", LocationInfoCollection.geti().get("gn:5128581").getName());
    }

    @Test
    public void geoLocationWithoutPlayServicesReachesTheListener() throws Exception {
        LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
        final ConnectionResult[] failure = new ConnectionResult[1];
        ((GeoLocationMonitor) manager.getGeoLocationMonitor()).setListener(new GeoLocationMonitor.Listener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                failure[0] = result;
            }
        });
        // Turning geolocation on and applying it starts the monitor. Under Robolectric, Google
        // Play services are absent, so the listener is expected to get SERVICE_MISSING.
        manager.setGeoLocationEnabled(true);
        manager.apply();
        // the change is saved too; the save finishes before the test ends (Options outlives it)
        for (int i = 0; i < 10; i++) {
            // Ten rounds of idling with 20 ms sleeps, about 200 ms in all, let background work
            // post its results back. If the callback never ran, failure[0] stays null and the
            // assertion throws.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(ConnectionResult.SERVICE_MISSING, failure[0].getErrorCode());
    }

    @Test
    public void oneLicenceStateForEveryGate() {
        HostState state = Host.getInstance().getHostModel().getHostState();
        assertTrue(state.isFreeVersion());
        assertFalse(NotificationSettings.isForecastEnabled());
        // One call flips both isFullVersion and isFreeVersion, and
        // NotificationSettings.isForecastEnabled follows the same flag.
        state.setFullVersion(true);
        assertTrue(state.isFullVersion());
        assertFalse(state.isFreeVersion());
        assertTrue(NotificationSettings.isForecastEnabled());
        // kept for the next start
        assertTrue(new HostState().isFullVersion());
    }
}
