/*
 * Reads and writes debug flags and a server URL kept in a "debug" object inside the shared Options
 * document. Getters never create that object and fall back to false or null when a key or the
 * object is absent. Setters create the object on demand, require the main thread and invalidate
 * the main Options instance after each change.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.AppHost;
import rs.lib.json.JsonUtil;

import yo.lib.model.server.YoServer;

public class DebugOptions {
    public static boolean isPanelVisible(){
        return JsonUtil.getBoolean(getDebugJson(false), "panel", false);
    }

    public static void setPanelVisible(boolean value) {
        JsonUtil.putBoolean(getDebugJson(true), "panel", value);
        Options.getMainInstance().invalidate();
    }

    public static boolean isFpsCounterShown(){
        return JsonUtil.getBoolean(getDebugJson(false), "fpsCounter", false);
    }

    public static void setFpsCounterShown(boolean value) {
        JsonUtil.putBoolean(getDebugJson(true), "fpsCounter", value);
        Options.getMainInstance().invalidate();
    }

    public static boolean isVirtualRealityEnabled() {
        return JsonUtil.getBoolean(getDebugJson(false), "virtualReality", false);
    }

    public static boolean isEnabledFlag() {
        return JsonUtil.getBoolean(getDebugJson(false), "c", false);
    }

    public static boolean isEnabled() {
        return JsonUtil.getBoolean(getDebugJson(false), "on", false);
    }

    public static void setEnabled (boolean value) {
        JsonUtil.putBoolean(getDebugJson(true), "on", value);
        Options.getMainInstance().invalidate();
    }

    public static String getServerUrl () {
        return JsonUtil.getString(getDebugJson(false), "serverUrl", null);
    }

    /**
     * Besides storing the URL, this passes it to the server singleton right away, so the new value
     * is used before any reload.
     */
    public static void setServerUrl (String value) {
        JsonUtil.putString(getDebugJson(true), "serverUrl", value);
        YoServer.geti().setServerUrl(value);
        Options.getMainInstance().invalidate();
    }

    /**
     * The flag also picks the instance. True goes through getMainInstance, which throws off the
     * main thread, while false reads the plain singleton without a thread check. When the object
     * may be created, an extra invalidate is also posted to run later on the main thread, on top
     * of the one each setter makes directly.
     */
    private static JSONObject getDebugJson(boolean createIfAbsent) {
        JSONObject json = JsonUtil.getObject(Options.getInstanceChecked(createIfAbsent).getJson(), "debug", createIfAbsent);
        if (createIfAbsent) {
            AppHost.getInstance().mainThreadController.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Options.getMainInstance().invalidate();
                        }
                    }
            );
        }
        return json;
    }

}
