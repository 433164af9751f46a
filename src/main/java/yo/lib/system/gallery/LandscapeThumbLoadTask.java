/*
 * Generates one landscape thumbnail file on a background thread from the photo path and target
 * width and height passed as strings. If the file for that photo already exists it is returned as
 * is. Otherwise readImage decodes "photo.jpg" and "mask.png" from the archive, downsampled,
 * cropped and EXIF-rotated. The mask is recoloured with a fixed tint, drawn semi-transparently
 * over the photo under the landscape's rotation, and saved as JPEG. The listener is called on the
 * UI thread only when a file is produced, and setThumbDir and setLandscapeInfo must be called
 * before execute.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.AppHost;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.util.DisplayUtil;

import yo.lib.skyeraser.colorkill.ColorKillRenderer;
import yo.lib.skyeraser.debug.DebugLog;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
    public static final String LOG_TAG = "LandscapeThumbLoadTask";
    /**
     * Shared by all tasks: alpha 180 of 255 lays the mask at about 71% opacity.
     */
    private static Paint ourMaskPaint = new Paint();
    private static Paint ourMaskConvertPaint;
    private WeakReference<Activity> myActivity;
    private OnThumbResultListener myThumbResultListener;
    private Bitmap myMask;
    private Bitmap myPhoto;
    private String myThumbDir;
    private LandscapeInfo myLandscapeInfo;
    private boolean myIsFinished;

    static{
        ourMaskPaint.setAlpha(180);

        ourMaskConvertPaint = new Paint();
        int color = 0xff84c2ff;
        // SRC_IN with a single colour replaces each pixel's colour by that colour and keeps the
        // pixel's alpha, so the mask becomes a flat tint shaped by its own alpha.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        ourMaskConvertPaint.setColorFilter(filter);
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        myIsFinished = true;
        if(file == null){
            return;
        }
        if(myThumbResultListener != null){
            myThumbResultListener.onThumbFileReady(file);
        }
    }

    @Override
    protected File doInBackground(String... params) {
        final long time = System.currentTimeMillis();
        final String landscapePath = params[0];
        DebugLog.debug(LOG_TAG, "doInBackground: processing %s", landscapePath);
        File landscapeFile = new File(landscapePath);
        int imageWidth = Integer.parseInt(params[1]);
        int imageHeight = Integer.parseInt(params[2]);
        // Must match LandscapeGalleryAdapter.getThumbFile so the adapter can find the result.
        File thumbFile = new File(myThumbDir + File.separator + landscapeFile.getName() + ".thumb_new");
        File parentDir = thumbFile.getParentFile();
        if(!parentDir.exists()){
            parentDir.mkdirs();
        }
        // An existing file is reused whatever sizes were requested this time; deleting it is the
        // only way to force regeneration.
        if(thumbFile.exists()){
            DebugLog.debug(LOG_TAG, "doInBackground: thumbnail file found. Loading from %s ...", thumbFile.getAbsolutePath());
        }else {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(landscapeFile.getAbsolutePath());
                Enumeration elements = zipFile.entries();
                while (elements.hasMoreElements()) {
                    ZipEntry element = (ZipEntry) elements.nextElement();
                    switch (element.getName()) {
                        case "photo.jpg": {
                            myPhoto = readImage(zipFile, element, imageWidth, imageHeight);
                            break;
                        }
                        case "mask.png": {
                            myMask = readImage(zipFile, element, imageWidth, imageHeight);
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // Covers failures opening the archive or decoding either entry; any bitmap already
                // read is freed.
                e.printStackTrace();
                recycleBitmaps();
                return null;
            } finally {
                IoUtils.closeSilently(zipFile);
            }

            // Both layers are needed; an archive missing either entry gives no thumbnail.
            if (myMask == null || myPhoto == null) {
                recycleBitmaps();
                return null;
            }
            // Canvas needs a mutable bitmap, so an immutable mask is copied to ARGB_8888 and the
            // original is freed.
            if (!myMask.isMutable()) {
                Bitmap mutableMask = myMask.copy(Bitmap.Config.ARGB_8888, true);
                if (mutableMask != null) {
                    myMask.recycle();
                    myMask = mutableMask;
                } else {
                    recycleBitmaps();
                    return null;
                }
            }

            Canvas maskConvertCanvas = new Canvas(myMask);
            // Drawing the mask onto itself through the SRC_IN filter recolours it in place.
            maskConvertCanvas.drawBitmap(myMask, 0, 0, ourMaskConvertPaint);

            Bitmap result = Bitmap.createBitmap(myPhoto.getWidth(), myPhoto.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(result);

            // Identity unless the landscape has a rotation; save and restore limit it to the two
            // layer draws.
            Matrix rotationMatrix = new Matrix();
            if(myLandscapeInfo.getRotation() != 0) {
                ColorKillRenderer.applyRotation(rotationMatrix, myLandscapeInfo.getRotation(), myPhoto.getWidth(), myPhoto.getHeight());
            }
            resultCanvas.save();
            resultCanvas.concat(rotationMatrix);

            resultCanvas.drawBitmap(myPhoto, 0, 0, null);
            resultCanvas.drawBitmap(myMask, 0, 0, ourMaskPaint);

            resultCanvas.restore();
            // The sources are freed before compressing, so only the composed bitmap is still held.
            recycleBitmaps();
            try {
                DebugLog.debug(LOG_TAG, "doInBackground: saving thumbnail to %s ...", thumbFile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(thumbFile);
                // JPEG at quality 100; a false result is turned into an IOException so the partial
                // file is deleted.
                boolean written = result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                if (!written) throw new IOException("thumbnail not written");
            } catch (IOException e) {
                DebugLog.error(LOG_TAG, "doInBackground: saving thumbnail error: "+e.toString());
                e.printStackTrace();
                thumbFile.delete();
                thumbFile = null;
            }
            DebugLog.debug(LOG_TAG, "doInBackground: %d ms", System.currentTimeMillis() - time);
            result.recycle();
        }

        // Null when saving failed; a partly written file is deleted so it is not reused later.
        return thumbFile;
    }

    private void recycleBitmaps() {
        if(myMask != null) {
            myMask.recycle();
            myMask = null;
        }
        if(myPhoto != null){
            myPhoto.recycle();
            myPhoto = null;
        }
    }

    /**
     * Rounds up to a power of two: 5 gives log2 of 2.32, ceiling 3, so 8; 4 stays 4; 0 or below
     * gives 1.
     */
    private static int toNearestPower2(int value) {
        if(value <= 0)
            return 1;

        return (int) Math.pow(2, Math.ceil(Math.log(value) / Math.log(2)));
    }

    /**
     * Decodes in two passes over the same entry: bounds only to choose a sample size from the
     * screen, then pixels. It then center-crops to the target size, swapping width and height when
     * EXIF says the image is turned a quarter.
     */
    public static Bitmap readImage(ZipFile file, ZipEntry entry, int imageWidth, int imageHeight) throws IOException {
        InputStream original = file.getInputStream(entry);
        Bitmap decoded;
        int surfaceWidth, surfaceHeight;
        int sampleSize;

        //Load dimensions
        BitmapFactory.Options dimensionsOpts = new BitmapFactory.Options();
        dimensionsOpts.inJustDecodeBounds = true;

        if(!original.markSupported()){
            original = new BufferedInputStream(original);
        }

        // The 1 MiB read limit lets reset rewind after the bounds pass; if more was read,
        // resetStream reopens the entry instead.
        original.mark(1 << 20);
        BitmapFactory.decodeStream(original, null, dimensionsOpts);
        int[] screenSize = DisplayUtil.getScreenSize(AppHost.getInstance().getContext());
        surfaceWidth = screenSize[0];
        surfaceHeight = screenSize[1];

        //Calculate needed scale
        int photoWidth = dimensionsOpts.outWidth;
        int photoHeight = dimensionsOpts.outHeight;
        int longestPhotoSide = Math.max(photoWidth, photoHeight);
        int shortestScreenSide = Math.min(surfaceWidth, surfaceHeight);
        // Example: a 4000x3000 photo on a 1080x1920 screen gives 4000 / 1080 = 3.70, floor 3,
        // rounded up to sample size 4, so 1000x750 pixels are decoded. A photo smaller than the
        // screen gives floor 0 and sample size 1.
        float squeezeCoeff = (float) longestPhotoSide / shortestScreenSide;
        int purePotSqueezeCoeff = (int) Math.round(Math.floor(squeezeCoeff));
        sampleSize = toNearestPower2(purePotSqueezeCoeff);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        original = resetStream(original, file, entry);
        decoded = BitmapFactory.decodeStream(original, null, opts);
        if (decoded == null) throw new IOException("Can't decode " + entry.getName());
        // extract bitmap exif data
        InputStream exifOriginal = resetStream(original, file, entry);
        int rotation = ExifUtils.getRotation(exifOriginal);
        int thumbSizeX = imageHeight;
        int thumbSizeY = imageWidth;
        // A rotation of 90 gives 90 / 90 % 2 = 1, so the crop sizes stay swapped and the rotated
        // result ends up imageWidth by imageHeight; 0 or 180 keeps them as given.
        if(rotation / 90 % 2 == 0){
            thumbSizeX = imageWidth;
            thumbSizeY = imageHeight;
        }
        // extractThumbnail scales and center-crops to exactly thumbSizeX by thumbSizeY.
        Bitmap exact = ThumbnailUtils.extractThumbnail(decoded, thumbSizeX, thumbSizeY);
        // An image already of the thumbnail's size comes back as the same bitmap.
        if (exact != decoded) decoded.recycle();
        original = resetStream(exifOriginal, file, entry);
        IoUtils.closeSilently(original);
        return BitmapUtils.rotate(exact, rotation);
    }


    /**
     * Rewinds the stream when its mark still holds; otherwise closes it and opens the entry
     * afresh. Callers must go on with the returned stream.
     */
    private static InputStream resetStream(InputStream openedStream, ZipFile file, ZipEntry entry) throws IOException {
        InputStream result;
        try{
            openedStream.reset();
            result = openedStream;
        }catch (IOException e){
            IoUtils.closeSilently(openedStream);
            result = file.getInputStream(entry);
        }
        return result;
    }

    public void setThumbResultListener(OnThumbResultListener thumbResultListener) {
        myThumbResultListener = thumbResultListener;
    }

    public void setThumbDir(String thumbDir) {
        myThumbDir = thumbDir;
    }

    public void setActivity(Activity activity) {
        myActivity = new WeakReference<>(activity);
    }

    public void setLandscapeInfo(LandscapeInfo landscapeInfo) {
        myLandscapeInfo = landscapeInfo;
    }
    public boolean isFinished(){
        return myIsFinished;
    }

    /**
     * Called on the UI thread from onPostExecute, and only with a non-null file.
     */
    public interface OnThumbResultListener {
        void onThumbFileReady(File file);
    }

}
