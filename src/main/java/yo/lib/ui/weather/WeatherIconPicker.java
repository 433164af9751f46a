package yo.lib.ui.weather;

import yo.lib.model.weather.model.Weather;

/**
 * Picks the icon for a weather: precipitation first, then clouds by day or night.
 */
public class WeatherIconPicker {

	/**
	 * -1 when there is no weather; WeatherIcon.UNSUPPORTED when its sky is not known.
	 */
	public int pickForDayTime(Weather weather, boolean isNight) {
		// -1 lies outside the WeatherIcon range, so check for it before adding it to a drawable
		// id.
		if (!weather.have) return -1;
		String mode = weather.sky.precipitationMode;
		String intensity = weather.sky.precipitationIntensity;
		// Precipitation wins over clouds: rain or snow picks its icon whatever the cloud cover or
		// time of day.
		if ("rain".equals(mode) || "snow".equals(mode)) {
			boolean rain = "rain".equals(mode);
			if ("light".equals(intensity)) return rain ? WeatherIcon.LIGHT_RAIN : WeatherIcon.LIGHT_SNOW;
			if ("heavy".equals(intensity)) return rain ? WeatherIcon.HEAVY_RAIN : WeatherIcon.HEAVY_SNOW;
			// Any other intensity, or none, gives the middle icon.
			return rain ? WeatherIcon.RAIN : WeatherIcon.SNOW;
		}
		String clouds = weather.sky.clouds.getValue();
		if ("clear".equals(clouds)) return isNight ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR_DAY;
		if ("fair".equals(clouds)) return isNight ? WeatherIcon.FAIR_NIGHT : WeatherIcon.FAIR_DAY;
		if ("partlyCloudy".equals(clouds)) return isNight ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY_DAY;
		if ("mostlyCloudy".equals(clouds)) return isNight ? WeatherIcon.MOSTLY_CLOUDY_NIGHT : WeatherIcon.MOSTLY_CLOUDY_DAY;
		// Overcast has one icon for both day and night.
		if ("overcast".equals(clouds)) return WeatherIcon.OVERCAST;
		return WeatherIcon.UNSUPPORTED;
	}
}
