// Stand-in for the support preference library's SwitchPreference (android.support.v14.preference):
// a two-state preference shown with a Switch.
package android.support.v14.preference;

import android.content.Context;
import android.support.v7.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

public class SwitchPreference extends TwoStatePreference {

	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View row = super.onCreateView(parent);
		// The switchTextOn and switchTextOff texts are not applied here, unlike the support
		// library's SwitchPreference.
		Switch widget = new Switch(parent.getContext());
		widget.setId(android.R.id.checkbox);
		widget.setClickable(false);
		widget.setFocusable(false);
		((ViewGroup) row.findViewById(android.R.id.widget_frame)).addView(widget);
		return row;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((Switch) view.findViewById(android.R.id.checkbox)).setChecked(isChecked());
	}
}
