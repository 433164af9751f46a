/*
 * Works out once, in its constructor, a frame with the screen's aspect ratio for the given
 * orientation, as large as fits in the view inside the CropBounds side and bottom margins, and
 * centred there. draw dims the view around the frame, stretches the HUD bitmap over the frame and
 * outlines it with a stroke of the bounds' frame width. The frame never changes afterwards, so a
 * new view size needs a new PreviewFrame. release recycles the HUD, after which draw skips it.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import rs.lib.graphics.Size;

/**
 * The screen-shaped frame over the photo: the part of the photo the landscape shows in the given
 * orientation, with the HUD image drawn over it and the rest of the view dimmed.
 */
public class PreviewFrame {
	private final Rect frameRect;
	private final Rect viewRect;
	private final Bitmap hud;
	private final Paint dimPaint = new Paint();
	private final Paint framePaint = new Paint();

	public PreviewFrame(Context context, CropBounds bounds, int orientation, Bitmap hud, Rect viewRect) {
		this.hud = hud;
		this.viewRect = viewRect;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		// width / height of the screen in this orientation
		float aspect = orientation == Configuration.ORIENTATION_LANDSCAPE ? longSide / shortSide : shortSide / longSide;
		Rect area = new Rect(viewRect.left + bounds.getSideMargin(), viewRect.top + bounds.getSideMargin(),
				viewRect.right - bounds.getSideMargin(), viewRect.bottom - bounds.getBottomMargin());
		// Margins larger than the view give a negative size, which is held at 0.
		int width = Math.max(0, area.width());
		int height = Math.max(0, area.height());
		// Keeps the side that fits and shrinks the other; for a 1000 by 600 area and aspect 16/9,
		// 1000 is not more than 1067, so the height becomes round(562.5) = 563.
		if (width > height * aspect) {
			width = Math.round(height * aspect);
		}
		else {
			height = Math.round(width / aspect);
		}
		frameRect = new Rect(area.centerX() - width / 2, area.centerY() - height / 2, 0, 0);
		// Setting right and bottom from left and top keeps the rect exactly width by height even
		// when a size is odd.
		frameRect.right = frameRect.left + width;
		frameRect.bottom = frameRect.top + height;
		dimPaint.setColor(0x99000000);
		framePaint.setColor(0xffffffff);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(bounds.getFrameWidth());
	}

	/**
	 * A new Size each call, in view pixels.
	 */
	public Size getPreviewSize() {
		return new Size(frameRect.width(), frameRect.height());
	}

	public Rect getFrameRect() {
		// A copy, so callers cannot move the frame.
		return new Rect(frameRect);
	}

	public void draw(Canvas canvas) {
		// Top and bottom strips span the whole width; the side strips cover only the frame's
		// height, so no area is dimmed twice.
		canvas.drawRect(viewRect.left, viewRect.top, viewRect.right, frameRect.top, dimPaint);
		canvas.drawRect(viewRect.left, frameRect.bottom, viewRect.right, viewRect.bottom, dimPaint);
		canvas.drawRect(viewRect.left, frameRect.top, frameRect.left, frameRect.bottom, dimPaint);
		canvas.drawRect(frameRect.right, frameRect.top, viewRect.right, frameRect.bottom, dimPaint);
		if (hud != null && !hud.isRecycled()) {
			canvas.drawBitmap(hud, null, frameRect, null);
		}
		// A stroke is centred on its path; insetting by half its width keeps the whole outline
		// inside the frame.
		float inset = framePaint.getStrokeWidth() / 2;
		canvas.drawRect(frameRect.left + inset, frameRect.top + inset, frameRect.right - inset, frameRect.bottom - inset, framePaint);
	}

	public void release() {
		if (hud != null) {
			hud.recycle();
		}
	}
}
