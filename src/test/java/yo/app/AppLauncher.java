package yo.app;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import rs.lib.gl.TextureUtil;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Stage;
import rs.lib.text.TextField;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;

/**
 * Starts the app in Robolectric (the README's start command):
 * mvn -q test -Dtest=AppLauncher -Dlaunch [-Dactivity=class] [-Daction=open] [-Ddata=uri]
 * [-Dextras=locationId=gn:5128581,date=2026-12-13] [-Dhome=gn:2643743, empty: none] [-Dseconds=3]
 * The stand-in server runs on 127.0.0.1 and the app's server setting points at it; the screen's
 * texts are printed and the window is written to target/launch.png. Skipped without -Dlaunch.
 * Its static helpers serve the app's tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		// assumeTrue marks the test skipped, not failed, when -Dlaunch is absent.
		assumeTrue("start with -Dlaunch", System.getProperty("launch") != null);
		// An empty -Dhome gives no home location. See startServer.
		StubServer server = startServer(System.getProperty("home", "gn:2643743"));
		try {
			// asSubclass throws ClassCastException for a class that is not an Activity.
			Class<? extends Activity> type = Class.forName(System.getProperty("activity", MainActivity.class.getName())).asSubclass(Activity.class);
			Intent intent = new Intent(Host.getInstance(), type);
			if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
			if (System.getProperty("data") != null) intent.setData(Uri.parse(System.getProperty("data")));
			String extras = System.getProperty("extras", "");
			// Each pair splits at its first '=', so a value may hold more '='. Pairs without '='
			// are skipped, and every value is a String.
			for (String pair : extras.split(",")) {
				if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			runFor(Long.parseLong(System.getProperty("seconds", "3")) * 1000);
			System.out.println("== " + type.getSimpleName() + ", server " + server.getUrl());
			System.out.println("== views");
			printViews(activity.getWindow().getDecorView(), "");
			if (activity instanceof MainActivity) {
				Stage stage = getApp(activity).getAppView().getStage();
				System.out.println("== HUD (stage " + stage.getWidth() + "x" + stage.getHeight() + ")");
				printHud(stage, "");
				System.out.println("== landscape " + getApp(activity).getAppView().getStage().getLandscape().info.getId());
			}
			View root = activity.getWindow().getDecorView();
			// Bitmap.createBitmap throws for a view of zero width or height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// FileOutputStream fails if the target directory does not exist.
			try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== window written to target/launch.png");
		}
		finally {
			// The server stops even when the launch throws.
			server.stop();
		}
	}

	/**
	 * Starts the stand-in server, points the app at it and makes the location home.
	 */
	public static StubServer startServer(String homeId) throws Exception {
		// Must run before anything loads a bitmap on a worker thread.
		copyBitmapOnMainThread();
		StubServer server = new StubServer();
		server.start();
		// Set before the app is given any time to run.
		YoServer.geti().setServerUrl(server.getUrl());
		// Lets pending main-thread work run before the locations change.
		runFor(100);
		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		// An empty id clears the home.
		manager.setHomeId(homeId.isEmpty() ? null : homeId);
		manager.setSelectedId(Location.ID_HOME);
		// Both changes above take effect together here.
		manager.apply();
		return server;
	}

	/**
	 * Copies a small bitmap into a buffer on the main thread: Robolectric's native runtime aborts the JVM
	 * when a worker thread (texture and photo loads) makes the first such copy.
	 */
	public static void copyBitmapOnMainThread() {
		TextureUtil.createBitmapData(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
	}

	/**
	 * Runs the main looper for ms of real time, its clock keeping pace (the server answers on its
	 * own threads).
	 */
	public static void runFor(long ms) throws InterruptedException {
		long last = System.currentTimeMillis();
		long end = last + ms;
		// The last step may overrun ms by up to one sleep.
		while (last < end) {
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			// Advances the looper clock by the real time just passed, so delayed messages come due
			// in step with the server's threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/**
	 * A tap (down and up) in the middle of the display object.
	 */
	public static void tap(DisplayObject object, float width, float height) throws InterruptedException {
		// The centre in stage coordinates. The caller supplies the size.
		Point2 p = object.localToGlobal(new Point2(width / 2, height / 2), new Point2());
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
		// Down at 0 and up at 10 ms at the same point, with the same times handed to the stage.
		MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0);
		object.getStage().onTouchEvent(down, 0);
		object.getStage().onTouchEvent(up, 10);
		// Gives the app 100 ms to react before the caller checks.
		runFor(100);
	}

	/**
	 * The main screen's app.
	 */
	public static YoApp getApp(Activity activity) {
		// Only for a MainActivity whose fragment is a MainFragment. Anything else throws
		// ClassCastException.
		return ((MainFragment) ((MainActivity) activity).getFragment()).getHostController();
	}

	/**
	 * The first text field under the object, depth first, whose nearest named ancestor has the name.
	 */
	public static String findText(DisplayObjectContainer root, String name) {
		for (DisplayObject child : root.children) {
			// A text field's own name counts if set, otherwise its nearest named ancestor's.
			if (child instanceof TextField && name.equals(nameOf(child))) return ((TextField) child).getText();
			if (child instanceof DisplayObjectContainer) {
				String text = findText((DisplayObjectContainer) child, name);
				if (text != null) return text;
			}
		}
		// Null when no field under root matches.
		return null;
	}

	private static String nameOf(DisplayObject object) {
		// Walks up to the root. Null if nothing on the way is named.
		for (DisplayObject o = object; o != null; o = o.parent) {
			if (o.name != null) return o.name;
		}
		return null;
	}

	private static void printViews(View view, String indent) {
		// Views that are not VISIBLE are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) return;
		String line = indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
		if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
		System.out.println(line);
		if (!(view instanceof ViewGroup)) return;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private static void printHud(DisplayObjectContainer container, String indent) {
		for (DisplayObject child : container.children) {
			// Hidden or fully transparent objects are skipped with everything under them.
			if (!child.isVisible() || child.getAlpha() == 0) continue;
			if (child instanceof TextField) {
				System.out.println(indent + nameOf(child) + ": \"" + ((TextField) child).getText() + "\"");
			}
			else if (child instanceof DisplayObjectContainer) {
				// Only named containers print a line and indent. Unnamed ones show their children
				// at the same depth.
				boolean named = child.name != null;
				if (named) System.out.println(indent + "[" + child.name + "]");
				printHud((DisplayObjectContainer) child, named ? indent + "  " : indent);
			}
		}
	}
}
