/*
 * Hosts a preference fragment in a Robolectric activity and taps the switch's rendered row. It
 * checks the order of listener calls, that a refused change leaves the switch off, and that
 * removing the preference removes its row.
 */
package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;

/** The preference stand-in inflates XML, asks the change listener before a switch changes, then fires the click listener. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest {

	/**
	 * Public and static so the framework can instantiate it; it inflates the debug settings XML.
	 */
	public static class DebugFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.debug_settings);
		}
	}

	@Test
	public void switchTapAsksChangeListenerThenClickListener() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DebugFragment fragment = new DebugFragment();
		// commitNow makes the fragment's view exist before the next line.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		SwitchPreference fps = (SwitchPreference) fragment.findPreference("fps_counter");
		final List<Object> offered = new ArrayList<>();
		final List<Boolean> clicked = new ArrayList<>();
		final boolean[] agree = {false};
		// Records each offered value and accepts it only when agree is set.
		fps.setOnPreferenceChangeListener((preference, newValue) -> {
			offered.add(newValue);
			return agree[0];
		});
		// Records the checked state at the moment the click listener runs.
		fps.setOnPreferenceClickListener(preference -> clicked.add(((SwitchPreference) preference).isChecked()));

		View row = row(fragment.getView(), "FPS counter");
		row.performClick();
		// Refused, so the switch stays off, yet the click listener still ran and saw false.
		assertFalse(fps.isChecked());
		agree[0] = true;
		row.performClick();
		assertTrue(fps.isChecked());
		assertTrue(((Switch) row.findViewById(android.R.id.checkbox)).isChecked());
		assertEquals(Arrays.asList(true, true), offered);
		// Both taps offered true; the click listener ran after each decision, seeing false then
		// true.
		assertEquals(Arrays.asList(false, true), clicked);

		((PreferenceScreen) fragment.findPreference("root")).removePreference(fps);
		assertNull(fragment.findPreference("fps_counter"));
		// The row is gone at once, with no looper pumping.
		assertNull(row(fragment.getView(), "FPS counter"));
	}

	/**
	 * Searches depth first for the TextView whose text equals the title and returns its
	 * grandparent, the whole row; returns null when none matches.
	 */
	private static View row(View view, String title) {
		// contentEquals compares CharSequence text, so styled text matches too.
		if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) return (View) view.getParent().getParent();
		if (!(view instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View found = row(group.getChildAt(i), title);
			if (found != null) return found;
		}
		return null;
	}
}
