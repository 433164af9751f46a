package yo.widget.view;

import android.widget.RemoteViews;

/**
 * Colours views inside RemoteViews through their remotable setters.
 */
public class ViewTint {

	/**
	 * Tints an ImageView's picture with the colour (SRC_ATOP); a colour with alpha 0 leaves it as is.
	 */
	public static void setTint(RemoteViews views, int viewId, int color) {
		views.setInt(viewId, "setColorFilter", color);
	}

	/**
	 * An ImageView's picture alpha, 0..255.
	 */
	public static void setAlpha(RemoteViews views, int viewId, int alpha) {
		views.setInt(viewId, "setImageAlpha", alpha);
	}

	/**
	 * Calls View.setBackgroundColor remotely, so the view's background becomes this plain colour.
	 */
	public static void tintBackground(RemoteViews views, int viewId, int color) {
		views.setInt(viewId, "setBackgroundColor", color);
	}
}
