package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.system.gallery.LandscapeGallery;

/**
 * Opens the device's photo picker or the landscape gallery for the activity; the pick comes back
 * to the activity's onActivityResult with mode as the request code.
 */
public class GalleryHelper {
	/**
	 * Told of a pick made through this helper (the organizer handles its picks itself).
	 */
	public interface ResultListener {
		/**
		 * mode is the request code the pick was started with.
		 */
		void onResult(int mode, Uri uri);
	}

	/**
	 * Request code of the next pick: 1 landscape file, 3 device photo.
	 */
	public int mode;
	/**
	 * Cleared by release(); the open methods and isLandscapeEnabled must not be called after that.
	 */
	private Activity myActivity;
	private ResultListener myResultListener;
	private String mySourceUri;

	public GalleryHelper(Activity activity) {
		myActivity = activity;
	}

	/**
	 * The file landscape shown now (kept with the picks; nothing reads it yet).
	 */
	public void setSourceUri(String uri) {
		mySourceUri = uri;
	}

	public void setResultListener(ResultListener listener) {
		myResultListener = listener;
	}

	public void release() {
		myActivity = null;
	}

	public void openPhotos() {
		// mode is read at call time, so set it before opening; the pick comes back with it as
		// requestCode.
		myActivity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), mode);
	}

	public void openLandscapes() {
		myActivity.startActivityForResult(new Intent(myActivity, LandscapeGallery.class), mode);
	}

	/**
	 * The landscape gallery has something to show: a .yla file in the landscapes folder.
	 */
	public boolean isLandscapeEnabled() {
		return new PhotoIO(myActivity).hasLandscapeFiles();
	}
}
