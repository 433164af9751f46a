package yo.host.ui.location.organizer;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen of the location organizer (the favourite locations, home, geo location); returns the ids, selection and home. Only its entry point is written so far.
 */
public class LocationOrganizerActivity extends AppCompatActivity {
}
