package yo.wallpaper.model.options;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

/**
 * The live wallpaper's settings, in the "wallpaper" object of the options JSON.
 */
public class WallpaperOptions {
    /**
     * The landscape the wallpaper shows, or null when it follows the location's landscape.
     */
    public static String getLandscapeId() {
        // Null when there is no wallpaper object or no landscapeId in it.
        return JsonUtil.getString(JsonUtil.getObject(Options.getInstance().getJson(), "wallpaper"), "landscapeId", null);
    }

    public static void setLandscapeId(String value) {
        // Callers apply() the main options afterwards, as the settings screen does on pause.
        JsonUtil.putString(JsonUtil.getObject(Options.getMainInstance().getJson(), "wallpaper", true), "landscapeId", value);
        Options.getMainInstance().invalidate();
    }
}
