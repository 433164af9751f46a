/*
 * Lays out a horizontal bar: an optional background stretched to fill it, a run of icon buttons
 * packed against the trailing edge, and a single title control that takes the remaining width.
 * doLayout reads the reading direction and the stage's DPI scale on each pass, so it mirrors the
 * whole arrangement for right-to-left text. setBackground and setTitle add children and
 * invalidate, which leads to another doLayout.
 */
package yo.app.hud;

import rs.lib.Log2;
import rs.lib.controls.Button;
import rs.lib.controls.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.locale.Strings;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.util.DisplayUtil;

public class ButtonBar extends Container {
    public float edgeOffset = 0;
    public FontStyle fontStyle;
    private Button leftButton;
    /**
     * Laid out from the end of the array inwards, so the last entry ends up nearest the trailing
     * edge.
     */
    public Button[] buttons;
    public Button locationButton;
    public Button moreButton;
    private DisplayObject background;
    private Container title;

    public ButtonBar() {
        locationButton = new Button();
        locationButton.name = "yo-transparent-button";
        addChild(locationButton);
        moreButton = new Button();
        moreButton.name = "yo-transparent-button";
        addChild(moreButton);
        buttons = new Button[] {locationButton, moreButton};
    }

    protected void doInit() {
    }

    protected void doLayout() {
    	// The DPI scale comes from the stage, so nothing can be measured before the bar is on a
    	// stage.
    	if (stage == null) return;
        boolean rtl = Strings.isRtl;
        float scale = stage.getUiManager().dpiScale;
        if (background != null) {
            DisplayObject b = background;
            b.setX(0);
            b.setY(0);
            DisplayUtil.setSize(b, getWidth(), getHeight());
        }
        float direction = (rtl ? -1 : 1);
        // Left-to-right starts at the edge offset from the left; right-to-left starts the same
        // distance in from the right.
        int left = (int) (rtl ? getWidth() - edgeOffset : Math.floor(edgeOffset));
        Container v = leftButton;
        if (v != null && v.isVisible()) {
            v.validate();
            v.setHeight(getHeight());
            v.setX(left);
            v.setY((float) Math.floor(getHeight() / 2f - v.getHeight() / 2f));
            left += v.getWidth() * direction;
        }
        int titleStart;
        if (rtl) {
            titleStart = (int) getWidth();
        } else {
            titleStart = 0;
        }
        // Where the buttons pack from: the right edge in left-to-right, x 0 in right-to-left;
        // after the loop it marks where the button run ends.
        int right = (int) (rtl ? 0 : getWidth());
        int gap = (int) (scale * 0);
        int i = 0;
        int count = buttons.length;
        // Buttons are placed from the far edge inwards, last one first
        for (i = 0; i < count; i++) {
            Button b = buttons[count - i - 1];
            if (b == null || !b.isVisible()) continue;
            b.validate();
            b.setHeight(getHeight());
            // In left-to-right, x is moved left by the button's width before placing it. In
            // right-to-left the button is placed first and x then moves right. With a 400-wide bar
            // and two 50-wide buttons, left-to-right puts moreButton at 350 and locationButton at
            // 300; right-to-left puts them at 0 and 50.
            if (!rtl) {
                right -= b.getWidth();
            }
            b.setX(right);
            if (rtl) {
                right += b.getWidth();
            }
            right -= gap * direction;
            b.setY(0);
        }
        if (title != null) {
            v = title;
            v.validate();
            // The title spans from its start edge to the end of the button run, so with the
            // example above it is 300 wide in either direction.
            int w = Math.abs(right - titleStart);
            v.setWidth(w);
            if (v instanceof LocationButton) {
                LocationButton button = (LocationButton) v;
                TextField label = button.label;
                // The label gets whatever width the icons leave free
                label.setMaxWidth(w - button.getPadding() - ((button.searchIcon != null) ? button.searchIcon.getWidth() : 0) - (button.arrowIcon.isVisible() ? button.arrowIcon.getWidth() + 8 * scale : 0));
            }
            v.setHeight(getHeight());
            // Validated again because the width and height set above can change the title's
            // measured height, which the centering below uses.
            v.validate();
            // In right-to-left the start edge is the title's right side; its x is the buttons' end.
            v.setX(rtl ? right : titleStart);
            v.setY((float) Math.floor(getHeight() / 2f - v.getHeight() / 2f));
        }
    }

    public void setInteractive(boolean b) {
        super.setInteractive(b);
        if (leftButton != null) {
            leftButton.setInteractive(b);
        }
        for (int i = 0, count = buttons.length; i < count; i++) {
            buttons[i].setInteractive(b);
        }
    }

    /**
     * The new background is inserted at index 0 so it draws beneath every button. A background set
     * earlier is removed first.
     */
    public void setBackground(DisplayObject background) {
        if (this.background != null) {
            removeChild(this.background);
        }
        this.background = background;
        addChildAt(background, 0);
        invalidate();
    }

    /**
     * Only one title is allowed. A second call logs an error and leaves the first title in place.
     */
    public void setTitle(Container button) {
        if (this.title != null) {
            Log2.error("title is already added");
            return;
        }
        title = button;
        addChild(button);
        invalidate();
    }

}
