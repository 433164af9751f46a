/*
 * Each setting is one key of the "general" object. Getters fetch with create false, so reading
 * never creates the object or invalidates the options. Setters fetch with create true, which
 * creates the object if needed and invalidates so the write is saved. The third argument of each
 * getter is the value it gives when the key is not set.
 */
package yo.host.model.options;

import org.json.JSONObject;

import java.util.Date;

import rs.lib.json.JsonUtil;

/**
 * Static accessors over the "general" object of the options JSON: screen and behaviour switches
 * and a few usage marks.
 */
public class GeneralPrefs {
    public static boolean isFullScreen() {
        return JsonUtil.getBoolean(getJson("general", false), "fullScreen", false);
    }

    public static void setFullScreen(boolean value) {
        JsonUtil.putBoolean(getJson("general", true), "fullScreen", value);
    }

    public static boolean isImmersive() {
        return JsonUtil.getBoolean(getJson("general", false), "immersive", true);
    }

    public static boolean isParallaxEnabled() {
        return JsonUtil.getBoolean(getJson("general", false), "parallax", true);
    }

    public static void setParallaxEnabled(boolean value) {
        JsonUtil.putBoolean(getJson("general", true), "parallax", value);
    }

    public static boolean isFunEnabled() {
        return JsonUtil.getBoolean(getJson("general", false), "fun", true);
    }

    public static void setFunEnabled(boolean value) {
        JsonUtil.putBoolean(getJson("general", true), "fun", value);
    }

    /**
     * The info flow shows while the drawer was last left open.
     */
    public static boolean isInfoFlowVisible() {
        // Defaults to true, so the info flow shows before the drawer has ever been opened or
        // closed.
        return JsonUtil.getBoolean(getJson("general", false), "infoFlowVisible", true);
    }

    /**
     * These two keep infoFlowVisible in step with the drawer: opening writes true, closing writes
     * false.
     */
    public static void onDrawerOpened() {
        JsonUtil.putBoolean(getJson("general", true), "infoFlowVisible", true);
    }

    public static void onDrawerClosed() {
        JsonUtil.putBoolean(getJson("general", true), "infoFlowVisible", false);
    }

    public static int getLaunchCount() {
        return JsonUtil.getInt(getJson("general", false), "launchCount", 0);
    }

    public static void setLaunchCount(int value) {
        JsonUtil.putInt(getJson("general", true), "launchCount", value);
    }

    public static Date getLastExitTime() {
        long time = JsonUtil.getLong(getJson("general", false), "lastExitTime", 0);
        // 0 means the time was never set, so null is returned; the setter needs a non-null date
        // because it reads getTime.
        return time == 0 ? null : new Date(time);
    }

    public static void setLastExitTime(Date value) {
        JsonUtil.putLong(getJson("general", true), "lastExitTime", value.getTime());
    }

    public static boolean isLandscapeSelected() {
        return JsonUtil.getBoolean(getJson("general", false), "landscapeSelected", false);
    }

    public static void markLandscapeChanged() {
        JsonUtil.putBoolean(getJson("general", true), "landscapeSelected", true);
    }

    public static void markLandscapeButtonClicked() {
        JsonUtil.putBoolean(getJson("general", true), "landscapeButtonClicked", true);
    }

    public static void incrementPhotoCount() {
        // The read and the write use the same object, fetched once with create true; with no count
        // stored yet, the first call stores 1.
        JSONObject json = getJson("general", true);
        JsonUtil.putInt(json, "photoCount", JsonUtil.getInt(json, "photoCount", 0) + 1);
    }

    /**
     * The named object of the options JSON; with create true it is made and the options are
     * invalidated, so the change that follows is saved.
     */
    static JSONObject getJson(String name, boolean create) {
        // create is passed on to Options.getInstanceChecked, while the invalidation always goes to
        // the main instance.
        JSONObject json = JsonUtil.getObject(Options.getInstanceChecked(create).getJson(), name, create);
        if (create) {
            Options.getMainInstance().invalidate();
        }
        return json;
    }
}
