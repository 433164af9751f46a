/*
 * Runs HorizonLevelFromMaskLoader synchronously on a hand-built EraserState. It checks the horizon
 * level the loader stores in the landscape info, first from a sky mask and then, without a mask,
 * from the photo size after a quarter turn.
 */
package yo.lib.skyeraser;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.core.EraserState;
import yo.lib.skyeraser.horizon.HorizonLevelFromMaskLoader;
import yo.lib.stage.landscape.LandscapeInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HorizonLevelTest {
	/**
	 * The level is the lowest sky row of the mask, in full-resolution pixels; without a mask it is
	 * the upright middle, which for a quarter turn is half the bitmap's width.
	 */
	@Test
	public void levelFromMaskOrUprightMiddle() {
		EraserState state = new EraserState(new LandscapeInfo(), null);
		state.photoBitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		// A sample size of 2 makes the loader scale the levels found in these bitmaps by 2 to give
		// full-resolution pixels.
		state.sampleSize = 2;
		state.maskBitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(ColorKiller.MASK_COLOR);
		// Rows 0 to 14 are painted, so the lowest sky row is 14 and the expected level is 14 * 2 =
		// 28.
		new Canvas(state.maskBitmap).drawRect(0, 0, 60, 15, paint);
		load(state);
		assertEquals(14 * 2, state.landscapeInfo.getHorizonLevel());

		state.maskBitmap = null;
		// The level is reset so the value checked next comes only from the second load.
		state.landscapeInfo.resetHorizonLevel();
		state.landscapeInfo.setRotation(90);
		load(state);
		assertEquals(60 / 2 * 2, state.landscapeInfo.getHorizonLevel());
	}

	private static void load(EraserState state) {
		HorizonLevelFromMaskLoader loader = new HorizonLevelFromMaskLoader(RuntimeEnvironment.getApplication());
		loader.setState(state);
		// loadInBackground is called on the test thread, so the result is in the state when it
		// returns.
		loader.loadInBackground();
	}
}
