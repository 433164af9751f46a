/*
 * First step of the eraser: shows the photo in a PanAndCropController bound to the inflated view.
 * The button and the forward or accept menu items all run next, which stores the framing and then
 * goes to the erase choice when the eraser state has a source Uri, or else completes, saving only
 * if the orientation changed. Pause and configuration changes go on to the controller, which is
 * released with the view.
 */
package yo.lib.skyeraser.ui.erase;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.Strings;

import yo.lib.R;

/**
 * Pan, crop and rotate step: frames the photo for portrait and landscape screens. A new photo goes
 * on to the erase choice; an edited landscape is saved when its framing changed.
 */
public class CropFragment extends SkyEraserBaseFragment {
	private PanAndCropController controller;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sky_eraser_crop_fragment, container, false);
		controller = new PanAndCropController(this);
		controller.bindViews(view);
		view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		// The activity shows this step only after the bitmap has loaded, so photoBitmap is set
		// here.
		controller.setPhoto(getEraserState(), getEraserState().photoBitmap);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// -1 means the controller has no menu to show.
		if (controller.getMenuResId() != -1) {
			inflater.inflate(controller.getMenuResId(), menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.forward || item.getItemId() == R.id.accept) {
			next();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void next() {
		// Storing first means both the next step and hasOrientationChanged see the framing now on
		// screen.
		controller.storeOrientation();
		if (getEraserState().hasSourceUri()) {
			getNavigator().navigate(Navigator.STEP_ERASE_CHOICE);
		}
		else {
			complete(controller.hasOrientationChanged());
		}
	}

	@Override
	public boolean allowsSkip() {
		// Skip is offered only for a new photo; an edited landscape has no step after this one.
		return getEraserState().hasSourceUri();
	}

	@Override
	protected String getTitle() {
		return Strings.get("Arrange the landscape");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		// The controller is paused before the fragment itself.
		controller.onFragmentPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		controller.release();
		super.onDestroyView();
	}
}
