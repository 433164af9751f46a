/*
 * Reads and writes the ongoing notification's preferences as keys of a "notification" JSON object
 * inside the options store. Getters pass create=false to getNotificationJson so that a read never
 * adds the object. Setters pass create=true, write their key, then invalidate the main Options
 * instance so that listeners see the change. Boolean getters default to true when a key is absent.
 * getTheme falls back to "default", and that value becomes "day" on devices matched by the isMiui
 * flag or a fixed list of manufacturer and model substrings.
 */
package yo.host.model.options;

import android.os.Build;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.LibFlags;
import rs.lib.json.JsonUtil;

import yo.host.Host;

public class NotificationSettings {
    public static boolean isEnabled() {
        // An absent "enable" key reads as true, so the notification counts as on until it is
        // switched off.
        return JsonUtil.getBoolean(getNotificationJson(false), "enable", true);
    }

    public static void setEnabled(boolean enable) {
        JsonUtil.putBoolean(getNotificationJson(true), "enable", enable);
        Options.getMainInstance().invalidate();
    }

    /**
     * Push messages (news, offers) may come.
     */
    public static boolean isPushEnabled() {
        return JsonUtil.getBoolean(getNotificationJson(false), "push", true);
    }

    /**
     * The weather is updated in the background.
     */
    public static boolean isSyncEnabled() {
        return JsonUtil.getBoolean(getNotificationJson(false), "sync", true);
    }

    public static boolean isTemperatureEnabled() {
        // getObject without create is used so that reading the nested "temperature" object never creates it.
        return JsonUtil.getBoolean(JsonUtil.getObject(getNotificationJson(false), "temperature"), "enabled", true);
    }

    /**
     * Passes create=true so the nested "temperature" object is built on first write, unlike the
     * read in isTemperatureEnabled.
     */
    public static void setTemperatureEnabled(boolean enable) {
        JsonUtil.putBoolean(JsonUtil.getObject(getNotificationJson(true), "temperature", true), "enabled", enable);
        Options.getMainInstance().invalidate();
    }

    public static boolean isEnabledOnLockScreen() {
        return JsonUtil.getBoolean(getNotificationJson(false), "enableOnLockScreen", true);
    }

    public static void setEnabledOnLockScreen(boolean enable) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableOnLockScreen", enable);
        Options.getMainInstance().invalidate();
    }

    /**
     * create decides whether Options.getInstanceChecked and getObject may build missing levels.
     * With create set, the main options are invalidated here, before the caller writes its key,
     * and every setter invalidates again after writing.
     */
    private static JSONObject getNotificationJson(boolean create) {
        JSONObject result = JsonUtil.getObject(Options.getInstanceChecked(create).getJson(), "notification", create);
        if (create) {
            Options.getMainInstance().invalidate();
        }
        return result;
    }

    public static boolean isForecastEnabled() {
        // The free version never shows the forecast, whatever is stored, unless debug logging is
        // on.
        if (Host.getInstance().getHostModel().getHostState().isFreeVersion() && !Log2.debug) return false;
        return JsonUtil.getBoolean(getNotificationJson(false), "enableForecast", true);
    }

    public static void setForecastEnabled(boolean flag) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableForecast", flag);
        Options.getMainInstance().invalidate();
    }

    public static String getTheme() {
        JSONObject data = getNotificationJson(false);
        String theme = "default";
        // Matches when the lowercased manufacturer contains the first substring and the model
        // contains neither "Nexus" nor a capital "Y". For example, a model named "Y6" is excluded
        // by the case-sensitive indexOf.
        boolean darkHuawei = Build.MANUFACTURER.toLowerCase().indexOf("Huawei".toLowerCase()) != -1
                && Build.MODEL.indexOf("Nexus") == -1 && Build.MODEL.indexOf("Y") == -1;
        boolean darkNotificationOs = LibFlags.isMiui
                || darkHuawei
                || Build.MANUFACTURER.toLowerCase().indexOf("Letv".toLowerCase()) != -1
                || Build.MANUFACTURER.toLowerCase().indexOf("Coolpad".toLowerCase()) != -1
                || Build.MANUFACTURER.toLowerCase().indexOf("asus".toLowerCase()) != -1
                || Build.MANUFACTURER.toLowerCase().indexOf("LeMobile".toLowerCase()) != -1
                || Build.MANUFACTURER.toLowerCase().indexOf("nubia".toLowerCase()) != -1;
        // Only a stored value of "default", in any case, is replaced. An explicit "night" or "day"
        // passes through unchanged, and on a matching device with no stored theme the result is
        // "day".
        theme = JsonUtil.getString(data, "theme", theme);
        if (darkNotificationOs && "default".equalsIgnoreCase(theme)) {
            theme = "day";
        }
        return theme;
    }

    public static void setTheme(String theme) {
        JsonUtil.putString(getNotificationJson(true), "theme", theme);
        Options.getMainInstance().invalidate();
    }
}
