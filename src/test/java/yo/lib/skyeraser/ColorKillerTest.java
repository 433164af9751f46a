package yo.lib.skyeraser;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.skyeraser.colorkill.ColorKiller;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorKillerTest {
	private static final int SKY = 0xff3c8cf0;

	/**
	 * Sky-coloured pixels reached from the top are erased; a lake of the sky's colour inside the field
	 * and a sky patch too far from the sky colour are kept.
	 */
	@Test
	public void erasesSkyConnectedToTop() {
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(0xff2e8b2e);
		Paint paint = new Paint();
		paint.setColor(SKY);
		canvas.drawRect(0, 0, 40, 20, paint);
		canvas.drawRect(10, 30, 20, 35, paint);
		// This is 0x30 less in each channel: 0xff0c5cc0.
		paint.setColor(SKY - 0x303030);
		canvas.drawRect(30, 0, 40, 5, paint);

		Bitmap mask = ColorKiller.erase(photo, ColorKiller.findBackgroundColor(photo), 20);

		assertEquals(ColorKiller.MASK_COLOR, mask.getPixel(5, 10));
		// This pixel lies just below the darker patch yet is still erased, because it is reached
		// from the top around the patch.
		assertEquals(ColorKiller.MASK_COLOR, mask.getPixel(35, 19));
		assertEquals(0, mask.getPixel(35, 2));
		// This pixel is sky-coloured but enclosed by field, so it is not reached from the top.
		assertEquals(0, mask.getPixel(15, 32));
		assertEquals(0, mask.getPixel(5, 25));
	}
}
