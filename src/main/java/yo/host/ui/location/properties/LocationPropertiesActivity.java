/*
 * Looks up the location's info in LocationInfoCollection by the id extra, then shows its name, its
 * current-weather provider and its forecast provider. WeatherProviderDialog reports a pick through
 * changeSignal, and onProviderChange copies the dialog's provider id into the info and refreshes
 * the label. The result is set once in onCreate and again on delete, so back returns isDeleted
 * false.
 */
package yo.host.ui.location.properties;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.R;
import yo.host.ui.weather.WeatherProviderDialog;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;

/**
 * A location's name and weather providers; the current-weather provider is picked in
 * WeatherProviderDialog and stored in the location's info. The location may be deleted when the
 * caller allows it. The result always carries id, isDeleted, isGeoLocation and geoLocationInfo.
 */
public class LocationPropertiesActivity extends AppCompatActivity {
	private LocationInfo myInfo;
	private boolean myIsDeleted;
	private WeatherProviderDialog myProviderDialog;

	/**
	 * The pick is written into the LocationInfo object itself; the result intent carries no
	 * provider.
	 */
	private final EventListener onProviderChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myInfo.setCurrentProviderId(myProviderDialog.getProviderId());
			updateCurrentProvider();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_properties);
		Intent intent = getIntent();
		myInfo = LocationInfoCollection.geti().get(intent.getStringExtra("id"));
		setTitle(R.string.location_properties);
		((TextView) findViewById(R.id.name)).setText(myInfo.getName());
		updateCurrentProvider();
		String forecastId = myInfo.getForecastProviderId();
		// Fallback order: the location's own provider, then the caller's default, then the plain
		// "default" label.
		if (forecastId == null) forecastId = intent.getStringExtra("defaultForecastProviderId");
		((TextView) findViewById(R.id.forecast_provider)).setText(forecastId == null ? getString(R.string.location_default) : WeatherManager.getProviderName(forecastId));

		myProviderDialog = new WeatherProviderDialog(this, myInfo);
		// Without an isNight extra the dialog treats it as daytime.
		myProviderDialog.setDayTime(!intent.getBooleanExtra("isNight", false));
		myProviderDialog.changeSignal.add(onProviderChange);
		findViewById(R.id.current_weather).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is reset to the stored id each time it opens.
				myProviderDialog.setProviderId(myInfo.getCurrentProviderId());
				myProviderDialog.showDialog(myInfo.getCurrentProviderId());
			}
		});

		View delete = findViewById(R.id.delete);
		// The delete button is hidden unless the caller passes canDelete true.
		delete.setVisibility(intent.getBooleanExtra("canDelete", false) ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The deletion is only reported through isDeleted; nothing is removed from
				// LocationInfoCollection here.
				myIsDeleted = true;
				updateResult();
				finish();
			}
		});
		updateResult();
	}

	@Override
	protected void onDestroy() {
		// Unsubscribes and cancels the dialog's tasks, so no provider change reaches this
		// destroyed screen.
		myProviderDialog.changeSignal.remove(onProviderChange);
		myProviderDialog.cancelTasks();
		super.onDestroy();
	}

	private void updateCurrentProvider() {
		String id = myInfo.getCurrentProviderId();
		// With no provider of its own, the label formats in the name of the caller's default
		// current provider.
		String text = id != null ? WeatherManager.getProviderName(id)
			: getString(R.string.location_default_provider, WeatherManager.getCurrentProviderName(getIntent().getStringExtra("defaultCurrentProviderId")));
		((TextView) findViewById(R.id.current_provider)).setText(text);
	}

	private void updateResult() {
		Intent intent = getIntent();
		Intent result = new Intent();
		result.putExtra("id", intent.getStringExtra("id"));
		result.putExtra("isDeleted", myIsDeleted);
		result.putExtra("isGeoLocation", intent.getBooleanExtra("isGeoLocation", false));
		// isGeoLocation and geoLocationInfo are echoed from the caller.
		result.putExtra("geoLocationInfo", intent.getSerializableExtra("geoLocationInfo"));
		setResult(RESULT_OK, result);
	}
}
