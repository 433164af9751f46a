/*
 * Draws a preview of the photo with the mask laid over it as a translucent blue tint, scaled to a
 * given width, with the height following the photo's upright aspect ratio. renderPreview computes
 * one matrix with PreviewTransform and applies it to both the photo and the mask, so the two
 * layers line up pixel for pixel. The mask is tinted on its own bitmap and then blended onto the
 * photo copy, which is returned. The fit-scale and rotation helpers are standalone matrix and size
 * math.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import yo.lib.skyeraser.core.EraserState;
import yo.lib.skyeraser.util.PreviewTransform;

/**
 * Helpers for rendering the mask preview over the photo
 */

public class ColorKillRenderer {
    /**
     * Calc scale for fit whole src to dst.
     *
     * @return scale of src to dst bitmaps
     */
    public static float fitScale(float dw, float dh, float sw, float sh) {
        // Taking the smaller of the two ratios makes the whole source fit inside the destination;
        // for a 100x50 destination and a 200x200 source, sy is 0.25 and sx is 0.5, so the result
        // is 0.25.
        float sy = dh / sh;
        float sx = dw / sw;
        return Math.min(sy, sx);
    }

    public static Bitmap renderPreview(EraserState state, int width) {
        Bitmap photo = state.photoBitmap;
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        Canvas canvas = null;
        // The sizes start swapped, which is the upright size for 90 and 270 degree rotations.
        int uprightHeight = state.photoBitmap.getWidth();
        int uprightWidth = state.photoBitmap.getHeight();
        int rotation = state.landscapeInfo.getRotation();
        // For 0 and 180 the upright size is the bitmap's own size.
        if (((rotation / 90) % 2) == 0) {
            uprightHeight = state.photoBitmap.getHeight();
            uprightWidth = state.photoBitmap.getWidth();
        }
        // For example, with width 1000, uprightHeight 1500 and uprightWidth 1000, the height is 1500.
        int height = (int) (uprightHeight * (width / (float) uprightWidth));
        Rect dstRect = new Rect(0, 0, width, height);


        PreviewTransform.applyTransform(photo.getWidth(), photo.getHeight(), dstRect, matrix, state.landscapeInfo.getRotation());

        Bitmap preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(preview);
        // The same matrix maps the photo and, below, the mask into preview coordinates, so both
        // must be drawn with it.
        canvas.setMatrix(matrix);
        canvas.drawBitmap(photo, 0, 0, null);

        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mask);
        // The matrix is set again after switching the target bitmap so the mask lands on the same
        // preview pixels as the photo.
        canvas.setMatrix(matrix);
        canvas.drawBitmap(state.maskBitmap, 0, 0, null);

        int tintColor = 0xFF84C2FF;
        // SRC_IN keeps the mask's own alpha and replaces its color with the tint, so only
        // non-transparent mask pixels become blue.
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        canvas = new Canvas(mask);
        canvas.drawBitmap(mask, 0, 0, paint);
        canvas = new Canvas(preview);
        paint = new Paint();
        // An alpha of 180 out of 255 keeps the tinted mask translucent so the photo stays visible
        // beneath it.
        paint.setAlpha(180);
        canvas.drawBitmap(mask, 0, 0, paint);
        // The mask bitmap is only an intermediate layer; the caller owns the returned preview.
        mask.recycle();
        return preview;
    }

    public static void applyRotation(Matrix matrix, int rotation, float w, float h) {
        // Rotating about the origin moves the image into negative coordinates, and the translation
        // shifts it back; at 90 degrees a point (x, y) goes to (-y, x), so x spans -h to 0 and
        // adding h brings it to 0 to h. Other rotation values are only rotated, with no shift.
        matrix.postRotate(rotation);
        if (rotation == 90) {
            matrix.postTranslate(h, 0);
        } else if (rotation == 180) {
            matrix.postTranslate(w, h);
        } else if (rotation == 270) {
            matrix.postTranslate(0, w);
        }
    }

}
