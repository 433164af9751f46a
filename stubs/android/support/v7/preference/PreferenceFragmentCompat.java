// Stand-in for the support preference library's PreferenceFragmentCompat (no version is served): a
// support Fragment that inflates a preference XML resource (element names are classes of this
// package, of android.support.v14.preference, or full class names with a (Context, AttributeSet)
// constructor) and shows its preferences as rows in a scrolling list, categories as headers.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's class, nothing here declares or calls onCreatePreferences(); a subclass
 * must call addPreferencesFromResource() itself.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
	private PreferenceScreen myScreen;
	private LinearLayout myList;

	/** Adds the preferences of the XML resource; the first call makes its root the screen. */
	public void addPreferencesFromResource(int resId) {
		XmlResourceParser parser = getResources().getXml(resId);
		try {
			AttributeSet attrs = Xml.asAttributeSet(parser);
			List<PreferenceGroup> groups = new ArrayList<PreferenceGroup>();
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					Preference preference;
					if (groups.isEmpty() && myScreen != null) {
						preference = myScreen;
					}
					else {
						preference = create(parser.getName(), attrs);
						if (groups.isEmpty()) myScreen = (PreferenceScreen) preference;
						else groups.get(groups.size() - 1).addPreference(preference);
					}
					groups.add(preference instanceof PreferenceGroup ? (PreferenceGroup) preference : null);
				}
				else if (type == XmlPullParser.END_TAG) {
					groups.remove(groups.size() - 1);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot inflate preferences " + getResources().getResourceName(resId), e);
		} finally {
			parser.close();
		}
		myScreen.myFragment = this;
		showPreferences();
	}

	private Preference create(String name, AttributeSet attrs) throws Exception {
		Class<?> type;
		if (name.indexOf('.') != -1) {
			type = Class.forName(name);
		}
		else {
			try {
				type = Class.forName("android.support.v7.preference." + name);
			} catch (ClassNotFoundException e) {
				type = Class.forName("android.support.v14.preference." + name);
			}
		}
		return (Preference) type.getConstructor(Context.class, AttributeSet.class).newInstance(getActivity(), attrs);
	}

	public Preference findPreference(CharSequence key) {
		return myScreen == null ? null : myScreen.findPreference(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All rows are built at once inside a ScrollView, where the library recycles rows in a
		// RecyclerView.
		ScrollView scroll = new ScrollView(getActivity());
		myList = new LinearLayout(getActivity());
		myList.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(myList);
		showPreferences();
		return scroll;
	}

	@Override
	public void onDestroyView() {
		myList = null;
		super.onDestroyView();
	}

	void showPreferences() {
		if (myList == null || myScreen == null) return;
		myList.removeAllViews();
		addRows(myScreen);
	}

	private void addRows(PreferenceGroup group) {
		for (Preference preference : group.myPreferences) {
			myList.addView(preference.createView(myList));
			if (preference instanceof PreferenceGroup) addRows((PreferenceGroup) preference);
		}
	}
}
