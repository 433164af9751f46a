/*
 * Measures its text with an Android Paint built from the font style, caps the width at maxWidth
 * and dispatches onResize when the size changes; setters skip unchanged values and otherwise call
 * invalidate.
 */
package rs.lib.text;

import android.graphics.Paint;
import android.graphics.Typeface;

import rs.lib.display.ContentBase;

/**
 * One line of text in a font style. Its size is the measured text, at most maxWidth wide (the
 * renderer cuts the rest).
 */
public class TextField extends ContentBase {
	private final FontStyle myStyle;
	private String myText = "";
	/**
	 * NaN means no width limit.
	 */
	private float myMaxWidth = Float.NaN;

	public TextField(FontStyle style) {
		myStyle = style;
		invalidate();
	}

	public void setText(String text) {
		if (myText.equals(text)) return;
		myText = text;
		invalidate();
	}

	public String getText() {
		return myText;
	}

	public void setMaxWidth(float value) {
		if (myMaxWidth == value) return;
		myMaxWidth = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create(myStyle.fontName, Typeface.NORMAL));
		paint.setTextSize(myStyle.size);
		float width = (float) Math.ceil(paint.measureText(myText));
		if (!Float.isNaN(myMaxWidth) && width > myMaxWidth) {
			// A negative maxWidth yields width 0, e.g. -5 gives 0.
			width = Math.max(0, myMaxWidth);
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Height spans ascent to descent rounded up, so it does not depend on the text.
		float height = (float) Math.ceil(metrics.descent - metrics.ascent);
		if (width != myWidth || height != myHeight) {
			myWidth = width;
			myHeight = height;
			onResize.dispatch(null);
		}
	}
}
