// Stand-in for the colour picker library's dialog listener (com.jaredrummler.android.colorpicker,
// obfuscated names as WidgetConfigurationActivity calls them).
package com.jaredrummler.android.colorpicker;

public interface d {
	/** A colour was chosen in the dialog with this id. */
	void a(int dialogId, int color);

	/** The dialog with this id was closed. */
	void a(int dialogId);
}
