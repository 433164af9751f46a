package yo.widget.forecast;

import android.app.PendingIntent;

import java.util.Date;

import yo.lib.model.location.LocationInfo;

/**
 * Holds only the app-opening intent type that the forecast views share.
 */
public class ForecastWidget {

	/**
	 * Intents that open the app at a location and time (date null: live).
	 */
	public interface ActivityIntentProvider {
		PendingIntent getActivityIntent(int index, boolean current, LocationInfo info, Date date);
	}
}
