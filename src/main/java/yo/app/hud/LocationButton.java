package yo.app.hud;

import rs.lib.controls.Button;
import rs.lib.controls.Container;
import rs.lib.graphics.Sprite;
import rs.lib.text.TextField;

/**
 * The top bar's title: the selected location's name after the geo-location arrow, with a search
 * icon in mode 1. Its content is a container the controller lays out.
 */
public class LocationButton extends Button {
	public TextField label;
	public Sprite arrowIcon;
	public Sprite searchIcon;
	/**
	 * The content is mirrored in right-to-left locales.
	 */
	public boolean supportsRtl;

	/**
	 * The content is the button's icon. Zero side paddings let it span the whole button.
	 */
	public LocationButton(Container content) {
		setIcon(content);
		setLeftPadding(0);
		setRightPadding(0);
	}

	/**
	 * Always 0, matching the side paddings the constructor zeroes.
	 */
	public float getPadding() {
		return 0;
	}
}
