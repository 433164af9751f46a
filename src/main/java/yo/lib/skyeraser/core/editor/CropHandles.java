/*
 * Draws the photo through the CropBounds matrix and turns touch events into pan and zoom on those
 * bounds, telling a listener on each change and when the gesture ends. Every event goes first to
 * the scale detector, whose onScale zooms around the fingers' focus point; one-finger moves pan by
 * the distance since the last event. draw skips the bitmap once it is recycled.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Draws the photo where the bounds place it and moves it with the fingers: one finger pans, two
 * fingers zoom.
 */
public class CropHandles {
	private final CropBounds bounds;
	private final Bitmap photo;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final ScaleGestureDetector scaleDetector;
	private HandlesListener listener;
	/**
	 * Last finger position in view pixels, the base for the next pan step.
	 */
	private float lastX;
	private float lastY;

	public CropHandles(Context context, CropBounds bounds, Bitmap photo) {
		this.bounds = bounds;
		this.photo = photo;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				CropHandles.this.bounds.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				notifyChanged();
				return true;
			}
		});
	}

	public void setHandlesListener(HandlesListener listener) {
		this.listener = listener;
	}

	public void draw(Canvas canvas) {
		if (!photo.isRecycled()) {
			canvas.drawBitmap(photo, bounds.getMatrix(), paint);
		}
	}

	public boolean onTouch(MotionEvent event) {
		// The detector sees each event first, so isInProgress is current when the move is handled
		// below.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Pans only with one finger and no zoom running, so a pinch does not also drag the
				// photo.
				if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
					bounds.pan(event.getX() - lastX, event.getY() - lastY);
					notifyChanged();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the remaining finger goes on panning from where it is
				int index = event.getActionIndex() == 0 ? 1 : 0;
				// Pointer 1 stays when pointer 0 lifts; otherwise pointer 0 does.
				lastX = event.getX(index);
				lastY = event.getY(index);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture also reports the crop as finished, so the listener always
				// gets a closing call.
				if (listener != null) {
					listener.onCropFinished();
				}
				break;
		}
		// Every event is consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}

	private void notifyChanged() {
		if (listener != null) {
			listener.onCropChanged();
		}
	}

	public interface HandlesListener {
		void onCropChanged();

		void onCropFinished();
	}
}
