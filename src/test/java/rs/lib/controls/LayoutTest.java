/*
 * Checks a horizontal flow layout that has padding, gaps and a minimum item size. It must skip
 * invisible children, place the rest left to right and centre each one vertically in the row.
 */
package rs.lib.controls;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.controls.layout.FlowLayout;
import rs.lib.graphics.Application;
import rs.lib.graphics.Rect2;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.TextureRegion;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	@Test
	public void rowPlacesVisibleItemsWithGapsAndCentresThem() {
		Application app = new Application("test");
		FlowLayout layout = new FlowLayout();
		layout.setOrientation(FlowLayout.HORIZONTAL);
		layout.centerItems = true;
		layout.setGap(8);
		layout.setPadding(2);
		layout.setMinItemSize(36);
		LayoutContainer row = new LayoutContainer(layout);
		Sprite sprite = new Sprite(new TextureRegion(app.createTexture(), new Rect2(0, 0, 20, 10)));
		Sprite hidden = new Sprite(new TextureRegion(app.createTexture(), new Rect2(0, 0, 99, 99)));
		// Being invisible, it adds neither its 99 px nor a gap; otherwise the width would exceed
		// 66.
		hidden.setVisible(false);
		Button button = new Button();
		button.setLeftPadding(5);
		button.setRightPadding(5);
		button.setIcon(new Sprite(new TextureRegion(app.createTexture(), new Rect2(0, 0, 24, 24))));
		row.addChild(sprite);
		row.addChild(hidden);
		row.addChild(button);

		row.validate();

		// 2 + 20 + 8 + (5 + 24 + 5) + 2
		assertEquals(66, row.getWidth(), 0);
		// The height is the 36 minimum item size rather than 2 + 24 + 2 = 28.
		assertEquals(36, row.getHeight(), 0);
		assertEquals(2, sprite.getX(), 0);
		// Centred vertically: (36 - 10) / 2 = 13; for the button, (36 - 24) / 2 = 6.
		assertEquals(13, sprite.getY(), 0);
		// Padding, sprite and one gap: 2 + 20 + 8 = 30.
		assertEquals(30, button.getX(), 0);
		assertEquals(6, button.getY(), 0);
		assertEquals(34, button.getWidth(), 0);
	}
}
