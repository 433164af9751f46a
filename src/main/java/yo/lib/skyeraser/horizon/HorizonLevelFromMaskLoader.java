/*
 * Background loader that sets the landscape's horizon level from the eraser mask. setState must be
 * called before loading starts, because loadInBackground reads the state's mask, photo, sample
 * size and landscape info. detectHorizonLevel scans sampled lines of the mask from the side that
 * is the bottom of the upright photo, records the first nonzero pixel, and writes its position,
 * converted to upright coordinates and multiplied by sampleSize, into the landscape info. If
 * nothing is found and no level has been set yet, the middle of the upright photo is used. The
 * loader's result is null, so callers read the outcome from the shared LandscapeInfo.
 */
package yo.lib.skyeraser.horizon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.content.AsyncTaskLoader;

import yo.lib.skyeraser.core.EraserState;
import yo.lib.skyeraser.debug.DebugLog;
import yo.lib.stage.landscape.LandscapeInfo;

public class HorizonLevelFromMaskLoader extends AsyncTaskLoader {

    private EraserState state;

    public HorizonLevelFromMaskLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Loading is forced on every start, so each start runs the detection again rather than
        // reusing an earlier result.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        boolean detected = detectHorizonLevel();
        DebugLog.debug("HorizonLevelFromMaskLoader", "loadInBackground: detected=%b", detected);
        if (!detected) {
            LandscapeInfo info = state.landscapeInfo;
            if (!info.isHorizonLevelSet()) {
                // HorizonLevel not detected - just set it in the center; for 90 and 270 the
                // bitmap's width is the upright height
                int rotation = info.getRotation();
                int level = (((rotation / 90) % 2) != 0 ? state.photoBitmap.getWidth() : state.photoBitmap.getHeight())/2;
                // For example, a 0 degree photo bitmap 600 pixels high with sampleSize 4 gives 300
                // * 4 = 1200.
                state.landscapeInfo.setHorizonLevel(level * state.sampleSize);
            }
        }
        // The detected level is stored in state.landscapeInfo, not returned.
        return null;
    }

    private boolean detectHorizonLevel () {
        // Without a mask there is nothing to scan, so the caller falls back to the center level.
        if (state.maskBitmap == null) return false;

        DebugLog.debug("HorizonLevelFromMaskLoader", "detectHorizonLevel:");
        int rotation = state.landscapeInfo.getRotation();

        Bitmap mask = state.maskBitmap;
        int width = mask.getWidth();
        int height = mask.getHeight();
        // The pixels are copied once into a row-major array, read as pixels[v * width + u].
        int[] pixels = new int[width * height];
        mask.getPixels(pixels, 0, width, 0, 0, width, height);

        boolean horizonDetected = false;
        int iterations = 0;
        Point horizonPoint = new Point();
        // For 0 and 180 degrees about ten columns are sampled; for 90 and 270 about ten rows, with
        // dU unused in those branches.
        int dU = width / 10;
        int dV = 0;
        if (((rotation / 90) % 2) != 0) { // vertical
            dV = height / 10;
            dU = 1;
        }
        // Each scan line stops at the boundary reached by the previous line
        if (rotation == 90) {
            // Rows are scanned from the right edge leftwards, each row stopping at the column
            // where the previous one matched.
            int uMin = 0;
            for (int v = 0; v < height; v += dV) {
                int u = width - 1;
                while (u > uMin) {
                    iterations++;
                    int pixel = pixels[v * width + u];
                    if (pixel != 0) {
                        horizonPoint.set(u, v);
                        horizonDetected = true;
                        break;
                    }
                    if ((horizonPoint.x != 0) && (horizonPoint.x == u)) {
                        u = uMin;
                        break;
                    }
                    u--;
                }
                uMin = u;
            }
        }
        else if (rotation == 180) {
            // Columns are scanned from the top edge downwards, each column stopping at the row
            // where the previous one matched.
            int vMax = height;
            for (int u = 0; u < width; u+= dU) {
                int v = 0;
                while (v < vMax) {
                    iterations++;
                    int pixel = pixels[v * width + u];
                    if (pixel != 0) {
                        horizonPoint.set(u, v);
                        horizonDetected = true;
                        break;
                    }
                    if ((horizonPoint.y != 0) && (horizonPoint.y == v)) {
                        v = vMax;
                        break;
                    }
                    v++;
                }
                vMax = v;
            }
        }
        else if (rotation == 270) {
            // Rows are scanned from the left edge rightwards, each row stopping at the column
            // where the previous one matched.
            int uMax = width;
            for (int v = 0; v < height; v+= dV) {
                int u = 0;
                while (u < uMax) {
                    iterations++;
                    int pixel = pixels[v * width + u];
                    if (pixel != 0) {
                        horizonPoint.set(u, v);
                        horizonDetected = true;
                        break;
                    }
                    if ((horizonPoint.x != 0) && (horizonPoint.x == u)) {
                        u = uMax;
                        break;
                    }
                    u++;
                }
                uMax = u;
            }
        }
        else { // rotation = 0
            // Columns are scanned upwards from the bottom row; with width 1000 they are 0, 100 up
            // to 900, and a hit at v = 500 in column 0 makes column 100 scan only from 999 down to
            // 501, so each new hit is lower than the last and the final point is the lowest one
            // found. Any rotation other than 90, 180 or 270 also takes this branch.
            int vMin = 0;
            for (int u = 0; u < width; u+= dU) {
                int v = height - 1;
                while (v > vMin) {
                    iterations++;
                    int pixel = pixels[v * width + u];
                    if (pixel != 0) {
                        horizonPoint.set(u, v);
                        horizonDetected = true;
                        break;
                    }
                    if ((horizonPoint.y != 0) && (horizonPoint.y == v)) {
                        v = vMin;
                        break;
                    }
                    v--;
                }
                // When a column finds nothing, v ends at vMin, so the limit stays where it was.
                vMin = v;
            }
        }
        // iterations counts the pixels actually read, logged against a full scan of width *
        // height.
        DebugLog.debug("HorizonLevelFromMaskLoader", "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d", horizonDetected, iterations, width*height);

        if (horizonDetected) {


            // This value stands for the 0 degree branch and is overwritten below for the other
            // rotations.
            state.landscapeInfo.setHorizonLevel(horizonPoint.y * state.sampleSize);

            // Mask coordinates are converted to upright rows; for example at 180 degrees with
            // height 800, a hit at y = 300 and sampleSize 2, the level is (800 - 299) * 2 = 1002.
            if (rotation == 90)
                state.landscapeInfo.setHorizonLevel(Math.min(horizonPoint.x + 1, width - 1) * state.sampleSize);
            else if (rotation == 180)
                state.landscapeInfo.setHorizonLevel(((height - Math.max(0, horizonPoint.y - 1))) * state.sampleSize);
            else if (rotation == 270)
                state.landscapeInfo.setHorizonLevel(((width - (Math.max(0, horizonPoint.x - 1)))) * state.sampleSize);
        }
        return horizonDetected;
    }

    /**
     * Must be called before the loader starts, since loadInBackground dereferences the state
     * without a null check.
     */
    public void setState(EraserState state) {
        this.state = state;
    }
}
