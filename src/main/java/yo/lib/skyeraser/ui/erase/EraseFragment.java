/*
 * Builds the mask that erases the sky by colour and keeps it in the shared eraser state. When the
 * view is created, the tolerance saved in the photo params is applied at once and handed to the
 * panel's 0–255 slider. Letting go of the slider stores the new value and erases again. Each erase
 * replaces the state's mask and preview bitmap and marks that the landscape wants a sky. Forward
 * moves on to the horizon step.
 */
package yo.lib.skyeraser.ui.erase;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.core.EraserState;

/**
 * Erases the sky by colour: the sky colour is found at the top of the photo, the panel's slider sets
 * how far a colour may differ from it. The preview shows the erased part tinted over the photo.
 */
public class EraseFragment extends SkyEraserBaseFragment {
	private static final String PARAM_TOLERANCE = "colorKillTolerance";
	private static final int DEFAULT_TOLERANCE = 40;
	private ImageView previewView;
	private Bitmap preview;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sky_eraser_preview_fragment, container, false);
		previewView = (ImageView) view.findViewById(R.id.preview);
		Bundle params = getPhotoData().params;
		// Falls back to 40 when the params hold no saved tolerance, such as on a first visit; a
		// later visit restores the last slider value.
		int tolerance = params.getInt(PARAM_TOLERANCE, DEFAULT_TOLERANCE);
		// The mask is built before the panel is shown, so a preview appears without touching the
		// slider; previewView must already be set because erase() writes to it.
		erase(tolerance);
		getPanel().show(Strings.get("Sky colour tolerance"), 255, tolerance, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Work happens only on release, not in onProgressChanged, so dragging does not
				// rerun the full erase for every step of the slider.
				getPhotoData().params.putInt(PARAM_TOLERANCE, seekBar.getProgress());
				erase(seekBar.getProgress());
			}
		});
		setHasOptionsMenu(true);
		return view;
	}

	private void erase(int tolerance) {
		EraserState state = getEraserState();
		Bitmap photo = state.photoBitmap;
		// The background colour is found again from the photo on each call; only the tolerance
		// differs between calls.
		Bitmap mask = ColorKiller.erase(photo, ColorKiller.findBackgroundColor(photo), tolerance);
		// The state drops the previous mask before the new one takes its place.
		state.recycleMaskBitmap();
		state.maskBitmap = mask;
		state.landscapeInfo.setWantSky(true);
		// This is null only on the first call; after that the last preview is recycled before a
		// new one is rendered at the screen width.
		if (preview != null) {
			preview.recycle();
		}
		preview = ColorKillRenderer.renderPreview(state, getResources().getDisplayMetrics().widthPixels);
		previewView.setImageBitmap(preview);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.forward) {
			getNavigator().navigate(Navigator.STEP_HORIZON);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getTitle() {
		return Strings.get("Erase the sky");
	}

	@Override
	public void onDestroyView() {
		// Clears the slider listener and hides the shared panel, so moving the slider no longer
		// reaches this step once its view is gone.
		getPanel().reset();
		super.onDestroyView();
	}
}
