/*
 * Keeps LandscapeInfo objects in a map keyed by landscape id, and geti() lazily creates and
 * returns one shared instance. put, get and findById are synchronized on the instance, and a later
 * put with the same id replaces the earlier entry.
 */
package yo.lib.stage.landscape;

import java.util.HashMap;
import java.util.Iterator;

import rs.lib.Log2;
import rs.lib.util.ExceptionUtil;

public class LandscapeInfoCollection {

    private HashMap<String, LandscapeInfo> myInfoMap = new HashMap<>();

    public LandscapeInfoCollection() {
        // This only logs a warning; a second instance is still built and keeps its own separate
        // map.
        if (ourInstance != null) Log2.warning("LandscapeInfoCollection() called for the second time");

    }

    public synchronized void put(LandscapeInfo info) {

        if (info == null) {
            Log2.warning("LandscapeInfoCollection.put(), info missing");
            return;
        }
        String id = info.getLandscapeId();

        ExceptionUtil.requireNotNull(id, "landscapeId can't be null");

        // Null info is dropped above, so every stored value is non-null, which findById relies on
        // when it calls getId().
        myInfoMap.put(id, info);
    }

    public synchronized LandscapeInfo get(String uid) {
        return uid == null ? null : myInfoMap.get(uid);
    }

    /**
     * Matches on getId(), not on the map key, so it scans every entry and returns the first match.
     */
    public synchronized LandscapeInfo findById(String id) {

        LandscapeInfo info;

        String key;
        for(Iterator<String> j = myInfoMap.keySet().iterator(); j.hasNext(); ) {
            key = j.next();
            info = myInfoMap.get(key);

            // A null id never matches because equals(null) is false, so findById(null) returns
            // null.
            if (info.getId() != null && info.getId().equals(id)) return info;

        }

        return null;
    }

    private static LandscapeInfoCollection ourInstance;

    public static synchronized LandscapeInfoCollection geti() {
        if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
        return ourInstance;
    }
}
