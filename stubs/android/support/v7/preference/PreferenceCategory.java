// Stand-in for the support preference library's PreferenceCategory: a header above its preferences.
package android.support.v7.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceCategory extends PreferenceGroup {

	public PreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The header's look is fixed; the support library takes it from the theme's category
		// style.
		TextView header = new TextView(parent.getContext());
		header.setId(android.R.id.title);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		int padding = dp(parent.getContext(), 16);
		header.setPadding(padding, padding, padding, padding / 2);
		return header;
	}
}
