package yo.host.ui.options;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import yo.host.model.options.Options;

/** Starting settings screens as the app does, reading and tapping their rows, saving and reloading Options. */
abstract class ScreenTest {

	/**
	 * Options outlives a test's settings file: each test starts from no settings.
	 */
	@Before
	public void beforeTest() {
		reload();
	}

	/**
	 * Options outlives a test's main looper: a save left running would keep later ones waiting;
	 * the next test class starts from no settings.
	 */
	@After
	public void afterTest() throws Exception {
		// Lets any save finish, then blanks Options. Reading an empty object clears the values in
		// memory.
		finishSaves();
		Options.getInstance().read(new JSONObject());
	}

	private static void finishSaves() throws Exception {
		// Ten idle rounds with 20 ms sleeps, about 200 ms, let a save on another thread post back
		// and complete.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}


	static <T extends Activity> ActivityController<T> start(Class<T> type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		// CLEAR_TOP, as the app starts these screens.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The texts of the shown TextViews, in screen order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden views and their whole subtrees are skipped.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (!(view instanceof ViewGroup)) return;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
	}

	/** Taps the preference row with this title. */
	static void tap(Activity activity, String title) {
		View row = row(activity.getWindow().getDecorView(), title);
		assertTrue(title, row != null);
		row.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View row(View view, String title) {
		// The row is taken as the title's grandparent. The title TextView must sit exactly two
		// levels below the clickable row.
		if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) return (View) view.getParent().getParent();
		if (!(view instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View found = row(group.getChildAt(i), title);
			if (found != null) return found;
		}
		return null;
	}

	/** Writes Options to its file, forgets the values in memory and loads them back from the file. */
	static void saveAndReload() throws Exception {
		save();
		reload();
	}

	static void save() throws Exception {
		Options options = Options.getInstance();
		File file = new File(options.filePath);
		// A save still running must end before the delete. Otherwise it could recreate the file,
		// and the wait below would end early.
		finishSaves();
		file.delete();
		// invalidate() starts a write. The loop waits up to 500 × 10 ms, about 5 s, for the file
		// to appear.
		options.invalidate();
		for (int i = 0; i < 500 && !file.exists(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The file can exist before the write is done, so the test waits again.
		finishSaves();
		assertTrue(file.exists());
	}

	static void reload() {
		// Memory is cleared first, so load() fills values only from the file.
		Options.getInstance().read(new JSONObject());
		Options.getInstance().load();
	}

	static void shot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// target/ must already exist, and nothing here creates it.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
