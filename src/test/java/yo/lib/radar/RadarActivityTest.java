/*
 * Opens the radar screen three times against a StubServer. With a position, the radar image loads
 * and shows; without one, the screen shows the no-position message and no image. With a position
 * after the server has stopped, it ends in the error message. The qualifiers fix the screen size
 * so layout and screenshot stay the same between runs.
 */
package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RadarActivityTest {
	@Test
	public void showsServerRadarAtPositionOrSaysWhyNot() throws Exception {
		StubServer server = new StubServer();
		server.start();
		YoServer.geti().setServerUrl(server.getUrl());
		try {
			// The position goes in as doubles under extra_lat and extra_long; the position text
			// checked below shows them as "51.51, -0.13".
			Intent intent = new Intent(Host.getInstance(), RadarActivity.class).putExtra("extra_lat", 51.51).putExtra("extra_long", -0.13);
			RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
			ImageView image = (ImageView) activity.findViewById(R.id.radar_image);
			waitWhileLoading(activity);
			Bitmap radar = ((BitmapDrawable) image.getDrawable()).getBitmap();
			assertEquals(128, radar.getWidth());
			assertEquals("51.51, -0.13", ((TextView) activity.findViewById(R.id.position)).getText().toString());
			// Once the image has loaded, the message view is gone.
			assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
			// Writes target/radar.png; shot does not create the directory, so target must already
			// exist.
			shot(activity.getWindow().getDecorView(), "target/radar.png");

			// Built without an intent, so the screen gets no position extras.
			RadarActivity unknown = Robolectric.buildActivity(RadarActivity.class).setup().get();
			TextView message = (TextView) unknown.findViewById(R.id.message);
			assertEquals(activity.getString(R.string.radar_no_position), message.getText().toString());
			assertNull(((ImageView) unknown.findViewById(R.id.radar_image)).getDrawable());
		}
		finally {
			server.stop();
		}
		// This run comes after server.stop() while the URL still points at the server, so the load
		// fails and the error text shows.
		Intent intent = new Intent(Host.getInstance(), RadarActivity.class).putExtra("extra_lat", 0.0).putExtra("extra_long", 0.0);
		RadarActivity failed = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
		waitWhileLoading(failed);
		assertEquals(failed.getString(R.string.radar_error), ((TextView) failed.findViewById(R.id.message)).getText().toString());
		// Clears the URL so later tests do not send requests to the stopped server.
		YoServer.geti().setServerUrl(null);
	}

	/**
	 * Waits while the progress view is visible, for at most 300 rounds of a 10 ms sleep and a
	 * looper idle (about 3 s). It does not fail on timeout; the assertions after it do.
	 */
	private static void waitWhileLoading(RadarActivity activity) throws InterruptedException {
		for (int i = 0; i < 300 && activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void shot(View view, String path) throws Exception {
		// Draws the laid-out view into a bitmap of its size and saves it as PNG, for which the
		// quality value 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
