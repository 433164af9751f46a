/*
 * A Picasso transformation that redraws the source onto a new ARGB_8888 bitmap of the same size,
 * painting only a rounded rectangle inset by the margin on every side. Radius and margin both go
 * into the cache key.
 */
package yo.lib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: rounds the corners with the given radius, inset by margin.
 */
public class RoundedTransformation implements Transformation {
    private final int myRadius;
    private final int myMargin;

    public RoundedTransformation(int radius, int margin) {
        myRadius = radius;
        myMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // With a 100x100 source and margin 4, the rectangle spans 4 to 96 on both axes, and the
        // pixels outside it stay transparent.
        new Canvas(output).drawRoundRect(new RectF(myMargin, myMargin, source.getWidth() - myMargin, source.getHeight() - myMargin), myRadius, myRadius, paint);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + myRadius + ", margin=" + myMargin + ")";
    }
}
