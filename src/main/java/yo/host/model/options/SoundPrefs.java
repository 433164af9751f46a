package yo.host.model.options;

import rs.lib.json.JsonUtil;

/**
 * The sound volume, 0..1, in the "sound" object of the options JSON.
 */
public class SoundPrefs {
    public static float getVolume() {
        // Stored as a double in the JSON; half volume when nothing was saved.
        return (float) JsonUtil.getDouble(GeneralPrefs.getJson("sound", false), "volume", 0.5);
    }

    public static void setVolume(float value) {
        // Not clamped here; callers keep the value in 0..1.
        JsonUtil.putDouble(GeneralPrefs.getJson("sound", true), "volume", value);
    }
}
