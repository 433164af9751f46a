package yo.host.ui.location.properties;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen of the properties of a location (weather providers, delete). Only its entry point is written so far.
 */
public class LocationPropertiesActivity extends AppCompatActivity {
}
