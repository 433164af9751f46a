package yo.host.model;

/**
 * The store this build is made for.
 */
public class StoreConfig {
    /**
     * Read by HostModel.getStoreUrl; only AMAZON changes the URL.
     */
    public static HostModel.Store store = HostModel.Store.PLAY;
    public static boolean isTesting = false;
}
