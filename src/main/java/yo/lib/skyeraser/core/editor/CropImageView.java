/*
 * Shows a photo under a crop preview frame with draggable handles and reports crop changes to a
 * listener. setPhoto drives setup: it samples a background colour from the photo, feeds sizes into
 * the shared CropBounds, loads an orientation- and device-specific HUD image from assets, rebuilds
 * the PreviewFrame and CropHandles, and marks the view initialized and ready. onSizeChanged reruns
 * setPhoto with the new view size. Getters such as getCrop, getPhotoPivot, getUndisclosedSize and
 * getPreviewFrameRect read from CropBounds or the preview, and the preview-based ones need
 * setPhoto to have run.
 */
package yo.lib.skyeraser.core.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.graphics.Size;
import rs.lib.util.DeviceInfo;

import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.debug.DebugLog;
import yo.lib.stage.landscape.LandscapeInfo;

public class CropImageView extends View implements CropHandles.HandlesListener {

	/**
	 * Holds the crop geometry and is shared with the preview frame and the handles, so they all
	 * read the same view, photo and preview sizes.
	 */
	private final CropBounds cropBounds = new CropBounds(this);
	private CropHandles handles;
	/**
	 * Background rectangle inset by the crop margins; drawn only while cropping is disabled.
	 */
	private Rect cropRect;
	private Paint paint;
	private PreviewFrame preview;
	private Bitmap photo;

	private boolean initialized = false;
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Opaque white until setPhoto replaces it with a colour sampled from the photo.
	 */
	private int backgroundColor = 0xffffffff;

	// DPI of this device
	private int dpi;
	private boolean ready;

	// overlay (HUD) image
	private Bitmap hudBitmap;

	private int photoRotation;

	private boolean cropEnabled = true;
	private CropEventListener cropListener;

	public CropImageView(Context context) {
		super(context);
		initPaint();
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaint();
	}


	private void initPaint() {
		paint = new Paint();
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
	}

	public void setCurrentOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Override to change default crop frame
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		DebugLog.info("CropImageView", "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", w, h, oldw, oldh);

		// The new view size goes into CropBounds before setup is redone; a recycled photo is
		// skipped and only logged.
		cropBounds.setViewSize(w, h);

		if (photo != null) {
			if (photo.isRecycled()) {
				DebugLog.info("CropImageView", "onSizeChanged: photo is set but recycled!!!");
			} else {
				setPhoto(photo, orientation);
			}

		} else {
			DebugLog.info("CropImageView", "onSizeChanged: photo NOT set yet");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (preview != null) {
			preview.release();
		}
	}

	/**
	 * Override to draw the overlay over the image
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw order: background rectangle when cropping is off, then the handles, then the
		// preview frame on top.
		if (!cropEnabled) {
			if (photo != null && paint != null) { //Draw the background with the color we found
				canvas.drawRect(cropRect, paint);
			}
		}
		if (handles != null) {
			handles.draw(canvas);
		}

		if (preview != null) {
			preview.draw(canvas);
		}
	}

	/**
	 * Override to handle touch events
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The short-circuit order matters: handles stays null until setPhoto, and initialized
		// becomes true only after the handles exist, so handles.onTouch is never reached before
		// setup.
		return cropEnabled && !cropBounds.isBusy() && initialized && handles.onTouch(event);
	}

	public void reset() {

	}

	/**
	 * On an IOException the error is logged and hudBitmap is not reassigned.
	 */
	private void loadHud(Context context) {

		InputStream imageStream = null;

		try {
			imageStream = context.getAssets().open(getHudImagePath());
			hudBitmap = BitmapFactory.decodeStream(imageStream);

		} catch (IOException e) {
			DebugLog.error("CropImageView", "loadHud: error %s", e);
		} finally {
			if (imageStream != null) {
				try {
					imageStream.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	private String getHudImagePath() {
		String result;
		// For example, a tablet in landscape gets "hud/hud_tablet_landscape.png", while an
		// undefined orientation falls back to the phone portrait image.
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				result = DeviceInfo.isTablet(getContext()) ? "hud/hud_tablet.png" : "hud/hud_phone.png";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				result = DeviceInfo.isTablet(getContext()) ? "hud/hud_tablet_landscape.png" : "hud/hud_phone_landscape.png";
				break;
			default:
				result = "hud/hud_phone.png";
		}
		return result;
	}

	/**
	 * Pass in the mobile photo to be used and setup default crop
	 */
	public void setPhoto(Bitmap photo, int orientation) {
		DebugLog.info("CropImageView", "setup: orientation=%d", orientation);

		this.orientation = orientation;
		this.backgroundColor = ColorKiller.findBackgroundColor(photo);
		paint.setColor(backgroundColor);

		cropBounds.setPhotoSize(photo.getWidth(), photo.getHeight());
		dpi = DeviceInfo.getDpi(getContext());

		loadHud(getContext());

		// Releasing the previous frame also recycles the previous HUD bitmap it holds.
		if (preview != null) {
			preview.release();
		}
		preview = new PreviewFrame(getContext(), cropBounds, orientation, hudBitmap, new Rect(0, 0, getWidth(), getHeight()));
		Size previewSize = preview.getPreviewSize();
		cropBounds.setPreviewSize(previewSize);

		handles = new CropHandles(getContext(), cropBounds, photo);
		handles.setHandlesListener(this);

		// Margins come from CropBounds after the preview size is set; with a 1080x1920 view, side
		// margin 40 and bottom margin 200, the rect is left 40, top 40, right 1040, bottom 1720.
		cropRect = new Rect();
		cropRect.top = cropBounds.getSideMargin();
		cropRect.left = cropBounds.getSideMargin();
		cropRect.right = getWidth() - cropBounds.getSideMargin();
		cropRect.bottom = getHeight() - cropBounds.getBottomMargin();

		// The listener's onCropFinished fires at the end of every setup, including ones triggered
		// by a size change.
		initialized = true;
		this.photo = photo;

		invalidate();

		ready = true;
		if (cropListener != null) {
			cropListener.onCropFinished();
		}
	}

	/**
	 * Get the crop rect
	 */
	public Rect getCrop() {
		return cropBounds.getCrop();
	}

	/**
	 * Trims the frame from both dimensions of the preview size through CropBounds.subtractFrame
	 * before returning it.
	 */
	public Size getUndisclosedSize() {
		Size previewSize = preview.getPreviewSize();

		//Subtract the frame part
		previewSize.height = cropBounds.subtractFrame(previewSize.height);
		previewSize.width = cropBounds.subtractFrame(previewSize.width);

		DebugLog.info("CropImageView", "getUndisclosedSize: w=%f, h=%f", previewSize.width, previewSize.height);
		return previewSize;
	}

	/**
	 * Get the position of the current photo
	 */
	public PointF getPhotoPivot() {
		return cropBounds.getPhotoPivot();
	}

	public float getPhotoScale() {
		return cropBounds.getPhotoScale();
	}

	public void setLandscapeOrientationInfo(LandscapeInfo.OrientationInfo orientationInfo) {
		DebugLog.info("CropImageView", "setLandscapeOrientationInfo: info=%s", orientationInfo);

		cropBounds.setLandscapeOrientationInfo(orientationInfo);
	}

	/**
	 * Set sample size of the loaded photo relative to the original photo
	 */
	public void setRealPhotoSampleSize(int realPhotoSampleSize) {
		DebugLog.info("CropImageView", "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
		cropBounds.setRealPhotoSampleSize(realPhotoSampleSize);
	}

	public boolean isReady() {
		return ready;
	}

	@Override
	public void onCropChanged() {
		if (cropListener != null) {
			cropListener.onCropChanged();
		}
	}

	@Override
	public void onCropFinished() {
		// Crop completion from the handles is forwarded to the listener as onCropChanged; the
		// listener's onCropFinished is called only from setPhoto.
		if (cropListener != null) {
			cropListener.onCropChanged();
		}
	}

	public void setPhotoRotation(int photoRotation) {
		this.photoRotation = photoRotation;
		cropBounds.setPhotoRotation(photoRotation);
	}

	public Rect getPreviewFrameRect() {
		return preview.getFrameRect();
	}

	public void setCropEnabled(boolean enabled) {
		cropEnabled = enabled;
	}

	public void setCropEventListener(CropEventListener listener) {
		cropListener = listener;
	}

	/**
	 * Interface for crop event change
	 */
	public interface CropEventListener {
		void onCropChanged();

		void onCropFinished();
	}
}
