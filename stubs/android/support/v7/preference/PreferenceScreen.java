// Stand-in for the support preference library's PreferenceScreen: the root group a
// PreferenceFragmentCompat shows; adding or removing preferences below it redraws the list.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceScreen extends PreferenceGroup {
	PreferenceFragmentCompat myFragment;

	public PreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void onHierarchyChanged() {
		if (myFragment != null) myFragment.showPreferences();
	}
}
