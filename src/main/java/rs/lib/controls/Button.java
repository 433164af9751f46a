/*
 * Turns touches from onMotion into a pressed look and an action. Each touch is mapped to local
 * coordinates and hit-tested, the skin follows the press, and a release over the button fires
 * onAction. Padding and icon changes invalidate, so doLayout later sizes the button and places the
 * icon.
 */
package rs.lib.controls;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.HitPoint;
import rs.lib.graphics.TouchEvent;
import rs.lib.controls.layout.Layout;

/**
 * A tappable control: a skin under an icon centred between the paddings. It is at least as wide
 * as the paddings and the icon. A touch that goes up over it dispatches onAction.
 */
public class Button extends Container {
	public EventDispatcher onAction = new EventDispatcher();
	private final Skin mySkin = new Skin();
	private DisplayObject myIcon;
	private float myLeftPadding;
	private float myRightPadding;
	private boolean myIsHit;
	private final HitPoint myPoint = new HitPoint();

	private final EventListener onTouch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			myPoint.x = e.x;
			myPoint.y = e.y;
			// globalToLocal writes back into myPoint, so one reused point serves every touch.
			globalToLocal(myPoint, myPoint);
			myIsHit = hitTest(myPoint.x, myPoint.y);
			// A down presses whatever the hit result, while a move presses only while over the
			// button, so sliding off un-presses it.
			if (e.isDown()) {
				setPressed(true);
			}
			else if (e.isMove()) {
				setPressed(myIsHit);
			}
			else if (e.isUp()) {
				setPressed(false);
				// Firing only on a hit lets the user cancel by sliding off before lifting.
				if (myIsHit) onAction.dispatch(null);
			}
		}
	};

	public Button() {
		setInteractive(true);
		addChild(mySkin);
		onMotion.add(onTouch);
	}

	public void setLeftPadding(float value) {
		myLeftPadding = value;
		invalidate();
	}

	public void setRightPadding(float value) {
		myRightPadding = value;
		invalidate();
	}

	public void setIcon(DisplayObject icon) {
		if (myIcon != null) removeChild(myIcon);
		myIcon = icon;
		addChild(icon);
		invalidate();
	}

	public void setSkinMode(String mode) {
		mySkin.mode = mode;
	}

	public DisplayObject getDefaultSkin() {
		return mySkin;
	}

	public void setPressed(boolean value) {
		mySkin.setPressed(value);
	}

	/**
	 * Whether the last touch was over the button.
	 */
	public boolean isHit() {
		return myIsHit;
	}

	@Override
	protected void doLayout() {
		float iconWidth = myIcon == null ? 0 : Layout.widthOf(myIcon);
		float iconHeight = myIcon == null ? 0 : Layout.heightOf(myIcon);
		// Width only grows: paddings 8 and 8 with a 24-wide icon give at least 40, but a 100-wide
		// button stays 100.
		setWidth(Math.max(getWidth(), myLeftPadding + iconWidth + myRightPadding));
		setHeight(Math.max(getHeight(), iconHeight));
		if (myIcon != null) {
			// Centres between the paddings, floored to whole pixels: width 100, paddings 8 and 12,
			// icon 24 give 8 + (100-8-12-24)/2 = 36.
			myIcon.setX((float) Math.floor(myLeftPadding + (getWidth() - myLeftPadding - myRightPadding - iconWidth) / 2));
			myIcon.setY((float) Math.floor((getHeight() - iconHeight) / 2));
		}
		mySkin.setWidth(getWidth());
		mySkin.setHeight(getHeight());
	}
}
