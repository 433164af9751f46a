// Stand-in for the support preference library's TwoStatePreference: a tap offers the opposite
// state to the change listener and takes it when the listener agrees.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public abstract class TwoStatePreference extends Preference {
	private boolean myChecked;

	public TwoStatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Nothing is persisted, so the XML defaultValue is always the starting state.
		myChecked = attrs.getAttributeBooleanValue(NS, "defaultValue", false);
	}

	public boolean isChecked() {
		return myChecked;
	}

	public void setChecked(boolean checked) {
		myChecked = checked;
		notifyChanged();
	}

	@Override
	protected void onClick() {
		boolean newValue = !myChecked;
		if (callChangeListener(newValue)) setChecked(newValue);
	}
}
