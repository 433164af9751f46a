package yo.lib.radar;

import android.support.v7.app.AppCompatActivity;

/**
 * The weather radar map around "extra_lat", "extra_long". Only its entry point is written so far.
 */
public class RadarActivity extends AppCompatActivity {
}
