package yo.host.model;

import java.util.HashSet;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.FavoriteLandscapes;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetSettings;

/**
 * The host's model: locations, the licence state, widget settings, the landscape collection,
 * and what this build is (edition, store).
 */
public class HostModel {
    public enum Store {PLAY, AMAZON, BETA}

    public enum Edition {FREE, UNLIMITED}

    /**
     * The free edition: the full version comes only from a purchase or a redeemed code.
     */
    public static Edition edition = Edition.FREE;

    /**
     * Set by Options when a home location was read.
     */
    public boolean hasHomeId;

    private LocationManager myLocationManager;
    private HostState myHostState;
    private WidgetSettings myWidgetSettings;
    private FavoriteLandscapes myFavoriteLandscapes;
    private WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();

    public HostModel() {
        myLocationManager = new LocationManager();
        // Host.getInstance() must already be set; it is the client's context.
        myLocationManager.setGeoLocationMonitor(new GeoLocationMonitor(Host.getInstance(), myLocationManager));
        // HostState reads edition and the shared preferences when constructed, so edition must be
        // settled before this.
        myHostState = new HostState();
        myWidgetSettings = new WidgetSettings();
        myFavoriteLandscapes = new FavoriteLandscapes();
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    public HostState getHostState() {
        return myHostState;
    }

    public WidgetSettings getWidgetSettings() {
        return myWidgetSettings;
    }

    public FavoriteLandscapes getFavoriteLandscapes() {
        return myFavoriteLandscapes;
    }

    public WeatherIconPicker getWeatherIconPicker() {
        return myWeatherIconPicker;
    }

    /**
     * The ids the host uses now: the favourite locations and the selected one, resolved.
     */
    public HashSet<String> getLocationIds() {
        // A set, so a selected location that is also a favourite appears once.
        HashSet<String> ids = new HashSet<>(myLocationManager.getIds());
        String selectedId = myLocationManager.resolveId(myLocationManager.getSelectedId());
        // resolveId may give null; then only the favourites are returned.
        if (selectedId != null) ids.add(selectedId);
        return ids;
    }

    /**
     * The landscape a location names, or null.
     */
    public String resolveLandscapeId(String locationId) {
        String id = myLocationManager.resolveId(locationId);
        LocationInfo info = id == null ? null : LocationInfoCollection.geti().get(id);
        String landscapeId = info == null ? null : info.getLandscapeId();
        // An unresolved id, a location missing from the collection, or one without a landscape all
        // fall back to the default landscape.
        return landscapeId == null ? myFavoriteLandscapes.getDefaultId() : landscapeId;
    }

    public static boolean isBatchEnabled() {
        // Batching is on only in the free edition.
        return edition == Edition.FREE;
    }

    public static String getStoreUrl() {
        return getStoreUrl(getPackageId());
    }

    /**
     * The store page of the application with the given id, on the store this build is for.
     */
    public static String getStoreUrl(String packageId) {
        // Only AMAZON has its own scheme; PLAY and BETA builds both open the Play page.
        if (StoreConfig.store == Store.AMAZON) return "amzn://apps/android?p=" + packageId;
        return "https://play.google.com/store/apps/details?id=" + packageId;
    }

    /**
     * The app's public page, given with shared pictures.
     */
    public static String getShareUrl() {
        // Always the Play page, whatever store this build is for.
        return "https://play.google.com/store/apps/details?id=" + getPackageId();
    }

    /**
     * No HockeyApp app is registered for this build; the SDK only needs an id of this form.
     */
    public static String getHockeyAppId() {
        return "00000000000000000000000000000000";
    }

    private static String getPackageId() {
        // The free edition and the full one have separate package ids.
        return edition == Edition.FREE ? "yo.app.free" : "yo.app";
    }
}
