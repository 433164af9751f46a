package yo.lib.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import rs.lib.graphics.Size;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Geometry of the crop screen: where the (rotated) photo lies under the preview frame. The frame is
 * centred in the view inside the margins; the photo always covers it. Pivot and undisclosed size are
 * given in full-resolution photo pixels (bitmap pixels times the real sample size).
 */
public class CropBounds {
	/**
	 * Zoom goes up to 8 times the scale that just covers the frame.
	 */
	private static final float MAX_ZOOM = 8f;
	private final View view;
	private final int sideMargin;
	private final int bottomMargin;
	private final int frameWidth;
	private int viewWidth;
	private int viewHeight;
	private int photoWidth;
	private int photoHeight;
	private int rotation;
	private int sampleSize = 1;
	private Size previewSize;
	private LandscapeInfo.OrientationInfo orientationInfo;
	// view pixels per bitmap pixel, and the photo's centre in the view
	private float scale;
	private float centerX;
	private float centerY;

	public CropBounds(View view) {
		this.view = view;
		float density = view.getResources().getDisplayMetrics().density;
		// Margins are in dip, e.g. 16 dip at density 2 gives 32 pixels.
		sideMargin = Math.round(16 * density);
		bottomMargin = Math.round(72 * density);
		frameWidth = Math.round(2 * density);
	}

	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public void setPhotoSize(int width, int height) {
		photoWidth = width;
		photoHeight = height;
	}

	public void setPhotoRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setRealPhotoSampleSize(int sampleSize) {
		// A sample size below 1 counts as 1.
		this.sampleSize = Math.max(1, sampleSize);
	}

	/**
	 * The frame size in view pixels; the photo is placed under it from the orientation info, or
	 * made to cover it, centred.
	 */
	public void setPreviewSize(Size previewSize) {
		this.previewSize = previewSize;
		fit();
	}

	public void setLandscapeOrientationInfo(LandscapeInfo.OrientationInfo orientationInfo) {
		this.orientationInfo = orientationInfo;
		fit();
	}

	/**
	 * True until view, photo and frame sizes are known.
	 */
	public boolean isBusy() {
		// While this holds, fit, pan and zoom do nothing.
		return previewSize == null || previewSize.width <= 0 || viewWidth == 0 || photoWidth == 0;
	}

	public int getSideMargin() {
		return sideMargin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	private boolean isTurned() {
		// 90 and 270 swap width and height, e.g. 270 / 90 = 3, which is odd.
		return ((rotation / 90) % 2) != 0;
	}

	private float getShownWidth() {
		return isTurned() ? photoHeight : photoWidth;
	}

	private float getShownHeight() {
		return isTurned() ? photoWidth : photoHeight;
	}

	private float getFrameCenterX() {
		return viewWidth / 2f;
	}

	private float getFrameCenterY() {
		// The middle between the top margin (sideMargin) and the bottom margin, e.g. height 1000,
		// margins 32 and 144 give 444.
		return (sideMargin + viewHeight - bottomMargin) / 2f;
	}

	private float getCoverScale() {
		// The larger ratio makes the photo cover the whole frame, e.g. a 300x500 frame over a
		// 600x400 photo gives max(0.5, 1.25) = 1.25.
		return Math.max(previewSize.width / getShownWidth(), previewSize.height / getShownHeight());
	}

	private void fit() {
		if (isBusy()) return;
		LandscapeInfo.OrientationInfo info = orientationInfo;
		if (info != null && info.getPivot() != null && info.getUndisclosedSize() != null && info.getUndisclosedSize().width > 0) {
			// Stored framing: the undisclosed width, turned into bitmap pixels, fills the frame
			// inside its border, but never below cover scale. The stored pivot is then placed
			// under the frame centre.
			scale = Math.max(getCoverScale(), (previewSize.width - 2 * frameWidth) / (info.getUndisclosedSize().width / sampleSize));
			centerX = getFrameCenterX() - (info.getPivot().x / sampleSize - getShownWidth() / 2) * scale;
			centerY = getFrameCenterY() - (info.getPivot().y / sampleSize - getShownHeight() / 2) * scale;
		}
		else {
			scale = getCoverScale();
			centerX = getFrameCenterX();
			centerY = getFrameCenterY();
		}
		clamp();
	}

	private void clamp() {
		// A photo edge may not move inside the frame. When the photo is no larger than the frame,
		// the limit is 0 and the photo stays centred.
		float maxDx = Math.max(0, (getShownWidth() * scale - previewSize.width) / 2);
		float maxDy = Math.max(0, (getShownHeight() * scale - previewSize.height) / 2);
		centerX = Math.max(getFrameCenterX() - maxDx, Math.min(getFrameCenterX() + maxDx, centerX));
		centerY = Math.max(getFrameCenterY() - maxDy, Math.min(getFrameCenterY() + maxDy, centerY));
		view.invalidate();
	}

	public void pan(float dx, float dy) {
		if (isBusy()) return;
		centerX += dx;
		centerY += dy;
		clamp();
	}

	/**
	 * Zooms by factor around the view point (focusX, focusY), between covering the frame and
	 * MAX_ZOOM times that.
	 */
	public void zoom(float factor, float focusX, float focusY) {
		if (isBusy()) return;
		float cover = getCoverScale();
		float newScale = Math.max(cover, Math.min(cover * MAX_ZOOM, scale * factor));
		// Keeps the photo point under the focus fixed while the scale changes.
		centerX = focusX + (centerX - focusX) * newScale / scale;
		centerY = focusY + (centerY - focusY) * newScale / scale;
		scale = newScale;
		clamp();
	}

	/**
	 * Bitmap to view matrix: the photo turned by its rotation about its centre, scaled and moved.
	 */
	public Matrix getMatrix() {
		Matrix m = new Matrix();
		// The order matters: the photo centre is moved to the origin, then rotated, scaled, and
		// moved to (centerX, centerY).
		m.setTranslate(-photoWidth / 2f, -photoHeight / 2f);
		m.postRotate(rotation);
		m.postScale(scale, scale);
		m.postTranslate(centerX, centerY);
		return m;
	}

	/**
	 * The photo point under the frame centre, in full-resolution pixels of the turned photo.
	 */
	public PointF getPhotoPivot() {
		// The inverse of the pivot placement in fit, so a stored pivot comes back unchanged when
		// nothing moved.
		return new PointF(((getFrameCenterX() - centerX) / scale + getShownWidth() / 2) * sampleSize,
				((getFrameCenterY() - centerY) / scale + getShownHeight() / 2) * sampleSize);
	}

	public float getPhotoScale() {
		return scale;
	}

	/**
	 * Length inside the frame border, in full-resolution photo pixels, of a frame side of the given
	 * view length.
	 */
	public float subtractFrame(float length) {
		// E.g. length 300, frame width 4, scale 0.5 and sample size 2 give (300 - 8) / 0.5 * 2 =
		// 1168.
		return (length - 2 * frameWidth) / scale * sampleSize;
	}

	/**
	 * The part of the turned bitmap under the frame, in bitmap pixels.
	 */
	public Rect getCrop() {
		// The coordinates are in the turned bitmap, the same space as getShownWidth and
		// getShownHeight.
		float left = (getFrameCenterX() - previewSize.width / 2 - centerX) / scale + getShownWidth() / 2;
		float top = (getFrameCenterY() - previewSize.height / 2 - centerY) / scale + getShownHeight() / 2;
		return new Rect(Math.round(left), Math.round(top), Math.round(left + previewSize.width / scale),
				Math.round(top + previewSize.height / scale));
	}
}
