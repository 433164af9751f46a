/*
 * Keeps one white TextField per line in a column layout and reuses existing fields across setLines
 * calls.
 */
package yo.app.hud;

import rs.lib.controls.LayoutContainer;
import rs.lib.controls.layout.ColumnLayout;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

/**
 * Lines of text in a column, white on the scene.
 */
public class TextPanel extends LayoutContainer {
	private final FontStyle myStyle;

	public TextPanel(FontStyle style) {
		super(new ColumnLayout());
		myStyle = style;
	}

	public void setLines(String... lines) {
		while (children.size() > lines.length) removeChild(children.get(children.size() - 1));
		for (int i = 0; i < lines.length; i++) {
			if (i == children.size()) {
				TextField field = new TextField(myStyle);
				field.setColor(0xffffff);
				addChild(field);
			}
			((TextField) children.get(i)).setText(lines[i]);
		}
		invalidate();
	}

	public void toggle() {
		setVisible(!isVisible());
	}
}
