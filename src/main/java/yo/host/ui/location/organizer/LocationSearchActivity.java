package yo.host.ui.location.organizer;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen of the location search; returns the found location's id and name. Only its entry point is written so far.
 */
public class LocationSearchActivity extends AppCompatActivity {
}
