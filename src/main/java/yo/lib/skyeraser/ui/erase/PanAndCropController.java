/*
 * Runs the pan-and-crop step of the sky eraser. It binds the crop view and the rotate and confirm
 * buttons, loads the eraser state's photo with its saved pivot and undisclosed size for the
 * current screen orientation, and writes the crop view's framing back into that state. Each
 * orientation has its own slot in the state, chosen by the orientation field, so a configuration
 * change first stores the old orientation's framing and then loads the new one's. setPhoto also
 * keeps a snapshot of both slots, which hasOrientationChanged compares against later. bindViews
 * must run before setPhoto, because setPhoto uses the buttons without null checks.
 */
package yo.lib.skyeraser.ui.erase;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.support.annotation.MenuRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.graphics.Point;
import rs.lib.graphics.Size;
import rs.lib.locale.Strings;

import yo.lib.R;
import yo.lib.skyeraser.core.EraserState;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.debug.DebugLog;
import yo.lib.stage.landscape.LandscapeInfo;

public class PanAndCropController {
	private final SkyEraserBaseFragment fragment;
	private CropImageView cropView;
	private View guideSection;
	private Handler handler;
	private ViewGroup previewContainer;
	private View rotateLeftButton;
	private View rotateRightButton;
	private Button confirmButton;
	/**
	 * Configuration orientation last applied to the crop view; portrait selects the state's
	 * portrait slot and any other value selects the landscape slot.
	 */
	private int orientation;
	/**
	 * Null until setPhoto runs; while it is null, hasOrientationChanged returns false.
	 */
	private OrientationSnapshot orientationSnapshot;
	private int rotationCount = 0;
	/**
	 * Static, so it is shared by every controller: the hint shows once until onFragmentPause
	 * clears the flag.
	 */
	private static boolean hintShown = false;
	/**
	 * Stays -1 until setPhoto picks the forward or accept menu.
	 */
	@MenuRes
	private int menuResId = -1;
	// Controls the visibility of both rotate buttons
	private boolean leftVisible = true;
	/**
	 * Only read in bindViews and setPhoto, so setCropEnabled has to be called before those to take
	 * effect.
	 */
	private boolean cropEnabled = true;

	public PanAndCropController(SkyEraserBaseFragment fragment) {
		this.fragment = fragment;
	}

	public void resetCropView() {
		if (cropView != null) {
			cropView.reset();
		}
	}

	public void bindViews(View view) {
		cropView = (CropImageView)view.findViewById(R.id.editor_view);
		cropView.setCropEnabled(cropEnabled);

		handler = new Handler();

		// The orientation must be set before setPhoto or storeOrientation, since both use it to
		// pick the state's slot.
		applyOrientation(getFragmentResources().getConfiguration().orientation);

		previewContainer = (ViewGroup)view.findViewById(R.id.preview_container);

		cropView.setCropEventListener(new CropImageView.CropEventListener() {
			@Override
			public void onCropFinished() {

			}

			@Override
			public void onCropChanged() {

			}
		});

		guideSection = view.findViewById(R.id.guide_section);
		rotateLeftButton = view.findViewById(R.id.rotate_left);
		rotateLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// rotatePhoto maps direction 0 to -90 degrees and direction 1 to +90 degrees.
				rotatePhoto(0);
			}
		});
		rotateLeftButton.setVisibility(leftVisible ? View.VISIBLE : View.INVISIBLE);
		rotateRightButton = view.findViewById(R.id.rotate_right);
		rotateRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rotatePhoto(1);
			}
		});
		rotateRightButton.setVisibility(leftVisible ? View.VISIBLE : View.INVISIBLE);
		confirmButton = (Button)view.findViewById(R.id.button);
	}


	private Resources getFragmentResources() {
		return fragment.getResources();
	}

	private void applyOrientation(int orientation) {
		DebugLog.debug("PanAndCropController", "setCurrentOrientation: orientation=%d", orientation);
		this.orientation = orientation;
		cropView.setCurrentOrientation(this.orientation);
	}

	/**
	 * Each turn resets the horizon level and the display-mode params and clears the crop view's
	 * orientation info, then reloads the photo, so the framing restarts for the new rotation.
	 */
	private void rotatePhoto(int direction) {
		rotationCount++;
		// Any direction other than 0 or 1 rotates by 0 degrees.
		int degrees = direction == 0 ? -90 : (direction == 1 ? 90 : 0);
		getEraserState().landscapeInfo.rotate(degrees);
		getEraserState().landscapeInfo.resetHorizonLevel();
		cropView.setPhotoRotation(getEraserState().landscapeInfo.getRotation());
		resetPivot();
		cropView.setPhoto(getEraserState().photoBitmap, orientation);
	}

	private void resetPivot() {
		DebugLog.debug("PanAndCropController", "resetPivotAndScale");
		getEraserState().landscapeInfo.resetDisplayModeParams();
		cropView.setLandscapeOrientationInfo(null);
	}

	private EraserState getEraserState() {
		return fragment.getEraserState();
	}

	public void setPhoto(EraserState state, Bitmap photo) {
		// Both slots are captured with copy(); a slot that is null stays null in the snapshot.
		LandscapeInfo.OrientationInfo portraitInfo = state.landscapeInfo.getPortraitInfo() == null ? null : state
				.landscapeInfo.getPortraitInfo().copy();
		LandscapeInfo.OrientationInfo landscapeInfo = state.landscapeInfo.getLandscapeInfo() == null ? null : state
				.landscapeInfo.getLandscapeInfo().copy();
		orientationSnapshot = new OrientationSnapshot(portraitInfo, landscapeInfo);
		confirmButton.setVisibility(View.VISIBLE);
		// With a source URI, the step leads on to a later step ("Next" and the forward menu);
		// without one, it is the final accept.
		if (state.hasSourceUri()) {
			menuResId = R.menu.sky_eraser_forward;
			rotateRightButton.setVisibility(leftVisible ? View.VISIBLE : View.INVISIBLE);
			rotateLeftButton.setVisibility(leftVisible ? View.VISIBLE : View.INVISIBLE);
			confirmButton.setText(Strings.get("Next"));
		}
		else {
			menuResId = R.menu.sky_eraser_accept;
			confirmButton.setText(Strings.acceptLabel());
		}
		// Makes the activity rebuild its options menu, so the new getMenuResId value is read.
		getHostActivity().invalidateOptionsMenu();
		if (cropView != null) {
			// The saved orientation info, sample size and rotation are all passed in before
			// setPhoto hands over the bitmap.
			applyOrientationInfo();
			cropView.setRealPhotoSampleSize(state.sampleSize);
			cropView.setPhotoRotation(state.landscapeInfo.getRotation());
			cropView.setPhoto(photo, orientation);
			if (cropEnabled) {
				showHintOnce();
			}
		}
	}

	private Activity getHostActivity() {
		return fragment.getActivity();
	}

	private void showHintOnce() {
		if (!hintShown) {
			fragment.showHint((ViewGroup)guideSection, Strings.get("Arrange the landscape on the screen") + "\n" + Strings
					.get("Zoom with your fingers"));
			hintShown = true;
		}
	}

	public int getMenuResId() {
		return menuResId;
	}

	/**
	 * A slot counts as unchanged only if both are null or equals holds; any difference in either
	 * slot returns true.
	 */
	public boolean hasOrientationChanged() {
		return orientationSnapshot != null && !orientationSnapshot.matches(getEraserState().landscapeInfo);
	}

	public void storeOrientation() {
		DebugLog.debug("PanAndCropController", "storeOrientationParams: orientation=%d", orientation);
		// Until the crop view is ready, nothing is stored and the state's slots stay as they were.
		boolean setupFinished = cropView.isReady();
		if (!setupFinished) {
			DebugLog.debug("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
			return;
		}
		LandscapeInfo info = getEraserState().landscapeInfo;
		PointF pivot = cropView.getPhotoPivot();
		// The state's photoWidth and photoHeight hold the full-resolution photo width and height as
		// loaded; pivot and undisclosed size are in the photo as turned, so a quarter turn swaps
		// them.
		boolean turned = ((info.getRotation() / 90) % 2) != 0;
		int photoWidth = turned ? getEraserState().photoHeight : getEraserState().photoWidth;
		int photoHeight = turned ? getEraserState().photoWidth : getEraserState().photoHeight;
		// Limits the pivot y taken from the crop view to the photo height, and below the
		// undisclosed width to the photo width, when rounding from the downsampled bitmap
		// pushes them past it.
		if (pivot.y > photoHeight) {
			DebugLog
					.debug("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot " +
							"y=%f, photo height=%d !!!", pivot.y, photoHeight);
			pivot.y = photoHeight;
		}
		Size aperture = cropView.getUndisclosedSize();
		if (aperture.width > photoWidth) {
			DebugLog
					.debug("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision." +
							" Undisclosed width=%f, photo width=%d !!!", aperture.width, photoWidth);
			aperture.width = photoWidth;
		}
		if (rs.lib.Log.debug) {
			cropView.getPhotoScale();
		}
		// A fresh info object replaces the slot for the current orientation; an orientation that
		// is neither portrait nor landscape stores nothing.
		LandscapeInfo.OrientationInfo orientationInfo = new LandscapeInfo.OrientationInfo();
		orientationInfo.setPivot(new Point(pivot.x, pivot.y));
		orientationInfo.setUndisclosedSize(aperture);
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				info.setPortraitInfo(orientationInfo);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				info.setLandscapeInfo(orientationInfo);
				break;
		}
	}

	public void onFragmentPause() {
		EraserState stateData = getEraserState();
		// Framing is saved on pause only in accept mode, that is, when the state has no source
		// URI.
		if (stateData != null && !stateData.hasSourceUri()) {
			storeOrientation();
		}
		// Clearing the static flag lets the hint show again the next time a photo is set.
		hintShown = false;
	}

	public void release() {
		// Afterwards resetCropView and setPhoto skip their crop-view work.
		cropView = null;
	}

	/**
	 * Returns null when there is no eraser state or the slot for the current orientation is unset.
	 */
	private LandscapeInfo.OrientationInfo getCurrentOrientationInfo() {
		LandscapeInfo.OrientationInfo orientationInfo = null;
		if (getEraserState() == null) {
			DebugLog.debug("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
		}
		else {
			LandscapeInfo info = getEraserState().landscapeInfo;
			orientationInfo = orientation == Configuration.ORIENTATION_PORTRAIT ? info.getPortraitInfo()
					: info.getLandscapeInfo();
		}
		return orientationInfo;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// The order matters: the framing is stored under the old orientation, then the orientation
		// switches, then the new orientation's saved info is loaded.
		storeOrientation();
		applyOrientation(newConfig.orientation);
		applyOrientationInfo();
	}

	private void applyOrientationInfo() {
		DebugLog.debug("PanAndCropController", "applyLandscapeOrientationInfo");
		LandscapeInfo.OrientationInfo info = getCurrentOrientationInfo();
		// With no saved info, the crop view keeps the orientation info it already has.
		if (info == null) {
			DebugLog
					.debug("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
		}
		else {
			cropView.setLandscapeOrientationInfo(info);
		}
	}

	public void setLeftVisible(boolean leftVisible) {
		this.leftVisible = leftVisible;
	}

	public void setCropEnabled(boolean cropEnabled) {
		this.cropEnabled = cropEnabled;
	}

	/**
	 * Holds the portrait and landscape infos as they were when setPhoto ran.
	 */
	private class OrientationSnapshot {
		private LandscapeInfo.OrientationInfo portrait;
		private LandscapeInfo.OrientationInfo landscape;

		public OrientationSnapshot(LandscapeInfo.OrientationInfo portraitInfo, LandscapeInfo.OrientationInfo
				landscapeInfo) {
			this.portrait = portraitInfo;
			this.landscape = landscapeInfo;
		}

		public boolean matches(LandscapeInfo info) {
			LandscapeInfo.OrientationInfo portraitInfo = info.getPortraitInfo();
			LandscapeInfo.OrientationInfo landscapeInfo = info.getLandscapeInfo();
			return sameOrientation(portraitInfo, portrait) && sameOrientation(landscapeInfo, landscape);
		}

		private boolean sameOrientation(LandscapeInfo.OrientationInfo current, LandscapeInfo.OrientationInfo saved) {
			// A null current slot matches only a null saved slot; otherwise equals decides.
			return current == null ? saved == null : current.equals(saved);
		}
	}
}
