package yo.host.model.options;

import rs.lib.json.JsonUtil;

/**
 * Whether the HUD drawer was left open, in the "drawer" object of the options JSON.
 */
public class DrawerPrefs {
    public static boolean isOpen() {
        // Open when nothing was saved; reading never creates the "drawer" object.
        return JsonUtil.getBoolean(GeneralPrefs.getJson("drawer", false), "open", true);
    }

    public static void setOpen(boolean value) {
        // create true makes the object if needed and marks the options for saving.
        JsonUtil.putBoolean(GeneralPrefs.getJson("drawer", true), "open", value);
    }
}
