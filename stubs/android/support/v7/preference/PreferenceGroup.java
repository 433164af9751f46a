// Stand-in for the support preference library's PreferenceGroup: an ordered list of preferences; a
// removed preference keeps its place for when it is added again.
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceGroup extends Preference {
	final List<Preference> myPreferences = new ArrayList<Preference>();
	private int myNextOrder;

	public PreferenceGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean addPreference(Preference preference) {
		if (myPreferences.contains(preference)) return true;
		if (preference.myOrder < 0) preference.myOrder = myNextOrder++;
		int i = 0;
		while (i < myPreferences.size() && myPreferences.get(i).myOrder <= preference.myOrder) i++;
		myPreferences.add(i, preference);
		preference.myParent = this;
		notifyHierarchyChanged();
		return true;
	}

	/** Removes a direct child only. */
	public boolean removePreference(Preference preference) {
		if (!myPreferences.remove(preference)) return false;
		preference.myParent = null;
		notifyHierarchyChanged();
		return true;
	}

	/** This group itself, or the preference with this key anywhere below it. */
	public Preference findPreference(CharSequence key) {
		if (TextUtils.equals(getKey(), key)) return this;
		for (Preference preference : myPreferences) {
			Preference found = preference instanceof PreferenceGroup ? ((PreferenceGroup) preference).findPreference(key)
					: TextUtils.equals(preference.getKey(), key) ? preference : null;
			if (found != null) return found;
		}
		return null;
	}
}
