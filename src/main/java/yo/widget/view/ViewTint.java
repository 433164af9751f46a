package yo.widget.view;

import android.widget.RemoteViews;

/**
 * Colours and fades an ImageView of RemoteViews; a colour with zero alpha leaves the image as it is.
 */
public class ViewTint {
	public static void setTint(RemoteViews view, int viewId, int color) {
		view.setInt(viewId, "setColorFilter", color);
	}

	public static void setAlpha(RemoteViews view, int viewId, int alpha) {
		view.setInt(viewId, "setImageAlpha", alpha);
	}
}
