/*
 * Lets the user set the horizon level once the mask exists. After the activity is created, a
 * loader works out the level from the eraser state. When the loader finishes, the panel slider
 * opens over the full-resolution upright height, with the current level as its value. The preview
 * is then drawn with a yellow line at that level. Each slider move by the user writes the level
 * straight into the landscape info and redraws the preview. Accept completes the eraser with the
 * update saved, and this step does not offer skip.
 */
package yo.lib.skyeraser.ui.erase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import rs.lib.locale.Strings;

import yo.lib.R;
import yo.lib.skyeraser.colorkill.ColorKillRenderer;
import yo.lib.skyeraser.core.EraserState;
import yo.lib.skyeraser.horizon.HorizonLevelFromMaskLoader;

/**
 * Horizon step: the level is found from the mask, shown as a line over the preview and can be
 * moved with the panel's slider. Accept saves the landscape.
 */
public class HorizonFragment extends SkyEraserBaseFragment implements LoaderManager.LoaderCallbacks<Object> {
	private ImageView previewView;
	private Bitmap preview;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sky_eraser_preview_fragment, container, false);
		previewView = (ImageView) view.findViewById(R.id.preview);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 runs HorizonLevelFromMaskLoader on the eraser state; the rest of the setup
		// waits for onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		HorizonLevelFromMaskLoader loader = new HorizonLevelFromMaskLoader(getContext());
		loader.setState(getEraserState());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		final EraserState state = getEraserState();
		// The slider range is in full-photo pixels because the bitmap is downsampled by
		// sampleSize; for example, an upright height of 750 with sampleSize 4 gives a maximum of
		// 3000.
		int height = getUprightHeight(state) * state.sampleSize;
		getPanel().show(Strings.get("Horizon level"), height, state.landscapeInfo.getHorizonLevel(), new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only moves by the user change the level; the setProgress inside show() runs
				// while no listener is set.
				if (fromUser) {
					state.landscapeInfo.setHorizonLevel(progress);
					showPreview();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		showPreview();
	}

	private static int getUprightHeight(EraserState state) {
		// At 90 or 270 degrees the photo lies on its side, so the upright height is the bitmap's
		// width; for example, 270/90 = 3 is odd and gives the width, while 180/90 = 2 gives the
		// height.
		return ((state.landscapeInfo.getRotation() / 90) % 2) != 0 ? state.photoBitmap.getWidth() : state.photoBitmap.getHeight();
	}

	private void showPreview() {
		EraserState state = getEraserState();
		if (preview != null) {
			preview.recycle();
		}
		preview = ColorKillRenderer.renderPreview(state, getResources().getDisplayMetrics().widthPixels);
		// Maps the level from full-photo pixels to preview pixels; for example, level 1200 with
		// sampleSize 4, upright height 750 and preview height 500 gives 1200/4 = 300, then
		// 300*500/750 = 200.
		float y = (float) state.landscapeInfo.getHorizonLevel() / state.sampleSize * preview.getHeight() / getUprightHeight(state);
		Paint paint = new Paint();
		paint.setColor(0xffffff00);
		// The line thickness is 1% of the preview height but never under 2 px; for example, a 500
		// px preview gives 5.
		paint.setStrokeWidth(Math.max(2, preview.getHeight() / 100));
		// The line is drawn into the preview bitmap itself, which is rendered afresh on each call,
		// so earlier lines do not pile up.
		new Canvas(preview).drawLine(0, y, preview.getWidth(), y, paint);
		previewView.setImageBitmap(preview);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sky_eraser_accept, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.accept) {
			complete(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean allowsSkip() {
		return false;
	}

	@Override
	protected String getTitle() {
		return Strings.get("Horizon level");
	}

	@Override
	public void onDestroyView() {
		// Clears the slider listener and hides the shared panel before the view goes, so later
		// slider moves no longer reach this step.
		getPanel().reset();
		super.onDestroyView();
	}
}
