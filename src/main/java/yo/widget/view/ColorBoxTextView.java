/*
 * Shows a label with a square colour swatch as its end compound drawable, sized in
 * density-independent units.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label with a box of the chosen colour at its end.
 */
public class ColorBoxTextView extends TextView {

	public ColorBoxTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBoxColor(int color) {
		int size = Math.round(24 * getResources().getDisplayMetrics().density);
		GradientDrawable box = new GradientDrawable();
		// OR with 0xff000000 forces full alpha, so even a transparent colour shows.
		box.setColor(color | 0xff000000);
		// At density 3 the box is 72 px and the stroke 3 px.
		box.setStroke(Math.max(1, size / 24), 0x40000000);
		box.setBounds(0, 0, size, size);
		setCompoundDrawables(null, null, box, null);
	}
}
