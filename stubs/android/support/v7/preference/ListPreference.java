// Stand-in for the support preference library's ListPreference: a tap shows the entries in a
// single-choice dialog; the chosen entry's value goes to the change listener and is taken when it agrees.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import java.util.Arrays;

public class ListPreference extends Preference {
	private CharSequence[] myEntries;
	private final CharSequence[] myEntryValues;
	private CharSequence myDialogTitle;
	private String myValue;

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		myEntries = textArray(context, attrs, "entries");
		myEntryValues = textArray(context, attrs, "entryValues");
	}

	private static CharSequence[] textArray(Context context, AttributeSet attrs, String name) {
		int id = attrs.getAttributeResourceValue(NS, name, 0);
		return id != 0 ? context.getResources().getTextArray(id) : new CharSequence[0];
	}

	public void setEntries(CharSequence[] entries) {
		myEntries = entries;
	}

	public void setDialogTitle(CharSequence dialogTitle) {
		myDialogTitle = dialogTitle;
	}

	/**
	 * Unlike the library's ListPreference, this neither persists the value nor calls
	 * notifyChanged(), so a row already shown keeps its old look.
	 */
	public void setValue(String value) {
		myValue = value;
	}

	public String getValue() {
		return myValue;
	}

	/** The entry shown for the current value, or null when the value is not among the entry values. */
	public CharSequence getEntry() {
		int i = Arrays.asList(myEntryValues).indexOf(myValue);
		return i >= 0 && i < myEntries.length ? myEntries[i] : null;
	}

	@Override
	protected void onClick() {
		new AlertDialog.Builder(myContext)
				.setTitle(myDialogTitle != null ? myDialogTitle : getTitle())
				.setSingleChoiceItems(myEntries, Arrays.asList(myEntryValues).indexOf(myValue), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String value = myEntryValues[which].toString();
						if (callChangeListener(value)) setValue(value);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
