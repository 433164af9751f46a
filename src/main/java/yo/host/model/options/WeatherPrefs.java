package yo.host.model.options;

import rs.lib.json.JsonUtil;

/**
 * The weather providers chosen in the weather settings, in the "weather" object of the options
 * JSON; null for the server's choice.
 */
public class WeatherPrefs {
    public static String getCurrentProviderId() {
        // Reading never creates the "weather" object; a missing one gives null, the server's
        // choice.
        return JsonUtil.getString(GeneralPrefs.getJson("weather", false), "currentProviderId", null);
    }

    public static void setCurrentProviderId(String value) {
        // Writing creates the "weather" object if needed and marks the options for saving.
        JsonUtil.putString(GeneralPrefs.getJson("weather", true), "currentProviderId", value);
    }

    public static String getForecastProviderId() {
        return JsonUtil.getString(GeneralPrefs.getJson("weather", false), "forecastProviderId", null);
    }

    public static void setForecastProviderId(String value) {
        JsonUtil.putString(GeneralPrefs.getJson("weather", true), "forecastProviderId", value);
    }
}
