/*
 * A single label-and-slider panel that each step sets up through show() and releases through
 * reset().
 */
package yo.lib.skyeraser.ui.erase;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import yo.lib.R;

/**
 * The slider panel under the sky eraser steps (erase tolerance, horizon level).
 */
public class SkyEraserPanel {
	private final View view;
	private final TextView label;
	private final SeekBar seekBar;

	public SkyEraserPanel(View view) {
		this.view = view;
		label = (TextView) view.findViewById(R.id.panel_label);
		seekBar = (SeekBar) view.findViewById(R.id.panel_seek_bar);
	}

	public void show(String text, int max, int value, SeekBar.OnSeekBarChangeListener listener) {
		label.setText(text);
		// The old listener is removed first so that setMax and setProgress do not fire the
		// previous step's callbacks with the new values.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(max);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(listener);
		view.setVisibility(View.VISIBLE);
	}

	public void reset() {
		seekBar.setOnSeekBarChangeListener(null);
		view.setVisibility(View.GONE);
	}
}
