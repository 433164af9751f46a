/*
 * Shows a radar picture for a position passed in the launching intent. onCreate checks for both
 * coordinate extras, shows the position rounded to two decimals and builds the request URL from
 * the server base. load fetches and decodes the picture on a plain background thread and hands the
 * bitmap back to the UI thread, where either the image or an error message is shown. Without both
 * extras only a message appears and nothing is fetched.
 */
package yo.lib.radar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import rs.lib.Log2;
import yo.app.R;
import yo.lib.model.server.YoServer;

/**
 * The weather radar around the position in "extra_lat", "extra_long" (degrees), the picture the
 * server gives at /radar?lat=&lon=. Without a position it says so.
 */
public class RadarActivity extends AppCompatActivity {
	private ImageView myImageView;
	private TextView myMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radar_activity);
		setTitle(R.string.radar);
		myImageView = (ImageView) findViewById(R.id.radar_image);
		myMessageView = (TextView) findViewById(R.id.message);
		// Both extras must be present, so the 0 defaults read below never stand in for a real
		// position.
		if (!getIntent().hasExtra("extra_lat") || !getIntent().hasExtra("extra_long")) {
			showMessage(getString(R.string.radar_no_position));
			return;
		}
		double lat = getIntent().getDoubleExtra("extra_lat", 0);
		double lon = getIntent().getDoubleExtra("extra_long", 0);
		((TextView) findViewById(R.id.position)).setText(String.format(Locale.US, "%.2f, %.2f", lat, lon));
		// %f writes six decimals, so a latitude of 52.5 goes into the query as lat=52.500000.
		load(String.format(Locale.US, "%s/radar?lat=%f&lon=%f", YoServer.geti().getServerUrl(), lat, lon));
	}

	private void load(final String url) {
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Any status other than 200 leaves bitmap null and so ends in the error
					// message, as does a stream decodeStream cannot read.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream in = connection.getInputStream()) {
							bitmap = BitmapFactory.decodeStream(in);
						}
					}
					connection.disconnect();
				}
				catch (IOException e) {
					Log2.error(e);
				}
				final Bitmap result = bitmap;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity may have closed while the download ran; its views are then
						// left alone.
						if (isDestroyed()) return;
						findViewById(R.id.progress).setVisibility(View.GONE);
						if (result == null) {
							showMessage(getString(R.string.radar_error));
						} else {
							myImageView.setImageBitmap(result);
						}
					}
				});
			}
		}).start();
	}

	private void showMessage(String message) {
		myMessageView.setText(message);
		myMessageView.setVisibility(View.VISIBLE);
	}
}
