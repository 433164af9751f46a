/*
 * Turns picker, camera and view intents into a PickResult, treating each picked item as a plain
 * picture or as a zip archive holding a JSON landscape description. It then loads the chosen photo
 * into an EraserState, either from a content URI or from a local archive's mask.png and photo.jpg
 * entries. Before decoding, readPhoto picks a power-of-two downsampling factor by trying a test
 * allocation of the estimated size. A PNG's transparent pixels become a mask. The class also sizes
 * and writes a photo as a zip entry and resolves landscape file paths by storage location.
 * createCaptureChooser stores the capture file URI that handleActivityResult later returns for
 * camera results, and setTargetSize and setMemoryFactor change how readPhoto sizes its output.
 */
package yo.lib.skyeraser.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.graphics.Size;
import rs.lib.util.MemoryUtil;

import rs.lib.Log2;
import rs.lib.locale.Strings;
import yo.lib.AppDirs;
import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.core.source.PhotoSource;
import yo.lib.skyeraser.core.source.SourceOpener;
import yo.lib.skyeraser.core.source.UriPhotoSource;
import yo.lib.skyeraser.core.source.ZipEntrySource;
import yo.lib.skyeraser.debug.DebugLog;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class PhotoIO {
    private final Context context;
    /**
     * File URI that createCaptureChooser picks for the camera output; a capture result returns it,
     * so the chooser must be built on this same instance first.
     */
    private Uri photoUri;
    /**
     * When non-null, readPhoto decodes to this size instead of the screen size and fails rather
     * than downsampling further when memory runs short.
     */
    private Size targetSize;
    /**
     * Multiplier in estimateMemoryMb's per-pixel cost, so raising it makes readPhoto pick larger
     * sample sizes sooner.
     */
    private int memoryFactor = 7;

    public PhotoIO(Context context) {
        this.context = context;
    }

    /**
     * Only request code 100 with RESULT_OK can be valid. A null intent or an ACTION_IMAGE_CAPTURE
     * action counts as a camera result, which uses the stored capture URI. Otherwise a data URI
     * whose path ends in "yla" is read as a landscape archive and anything else as a picture; a
     * missing data URI gives an invalid result.
     */
    public PickResult handleActivityResult(int requestCode, int resultCode, Intent data) {
        PickResult result = new PickResult();
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            result.valid = true;

            if (isCaptureIntent(data)) {
                applyCaptureDefaults(result);
            }
            else {
                Uri uri = data.getData();
                if (uri == null) {
                    result.valid = false;
                    return result;
                }

                String path = uri.getPath();
                if (path.endsWith("yla")) {
                    readLandscapeZip(result, uri);
                }
                else {
                    applyPictureInfo(uri, result);
                }
            }
        }
        return result;
    }

    /**
     * Used for intents opened from outside a picker: a jpeg or png MIME type or a .png/.jpg/.jpeg
     * file name selects the picture path, and any other URI is tried as a landscape archive, whose
     * reader clears valid if no description is found.
     */
    public PickResult parseIntent(Intent intent) {
        PickResult result = new PickResult();
        Uri uri = intent.getData();
        if (uri == null) {
            result.valid = false;
            return result;
        }

        result.valid = true;
        if (isImageType(intent) || hasImageExtension(intent)) {
            applyPictureInfo(uri, result);
        }
        else {
            readLandscapeZip(result, uri);
        }
        return result;
    }


    /**
     * Compares the last path segment case-insensitively, so "IMG.JPG" matches while a URI with no
     * path segments is not handled here.
     */
    private boolean hasImageExtension(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return false;
        String path = uri.getLastPathSegment().toLowerCase();
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg");
    }

    /**
     * Needs a type starting with "image" that also mentions jpeg or png, e.g. "image/jpeg" is true
     * and "image/gif" false.
     */
    public boolean isImageType(Intent intent) {
        String type = intent.getType();
        if (type == null) return false;
        if (!type.startsWith("image")) return false;
        if (type.contains("jpeg") || type.contains("png")) return true;
        return false;
    }

    /**
     * Camera captures get both crop and mask editing but no landscape description.
     */
    private void applyCaptureDefaults(PickResult result) {
        result.uri = photoUri;
        result.cropEnabled = true;
        result.maskEnabled = true;
    }

    /**
     * A plain picture gets a fresh description of type "picture" with outline blur required, and
     * mask editing stays enabled.
     */
    private void applyPictureInfo(Uri uri, PickResult result) {
        LandscapeInfo landscape = new LandscapeInfo();
        landscape.setType("picture");
        landscape.setOutlineBlurRequired(true);
        result.maskEnabled = true;
        result.landscape = landscape;
        result.uri = uri;
    }

    /**
     * Returns the media TITLE column of the first row when the provider exposes it, else defName;
     * a SecurityException during the query also yields defName.
     */
    public static String getDisplayName(Context context, Uri uri, String defName) {
        String result = defName;
        Cursor cursor = queryMediaCursor(context, uri);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getColumnIndex(MediaStore.MediaColumns.TITLE) >= 0) {
                        result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                    }
                }
                cursor.close();
            }
        return result;
    }

    /**
     * Streams the archive entry by entry until one whose name ends in "ywlj". That entry is parsed
     * as a landscape description while the stream is positioned on it, and the description is
     * registered in the shared collection. No such entry, or any exception, marks the result
     * invalid; a found description disables mask editing.
     */
    public void readLandscapeZip(PickResult result, Uri uri) {
        ZipInputStream zip = null;
        try {
            InputStream is = SourceOpener.open(context, uri);
            if (is == null) {
                return;
            }
            zip = new ZipInputStream(is);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().endsWith("ywlj")) {
                    result.landscape = LandscapeInfo.loadJson(uri.toString(), zip);
                    LandscapeInfoCollection.geti().put(result.landscape);
                    break;
                }
                // Skipping an entry without parsing it needs closeEntry so getNextEntry moves to
                // the following header.
                zip.closeEntry();
            }

            if (result.landscape == null) {
                result.valid = false;
                return;
            }
            result.maskEnabled = false;
        }
        catch (Exception e) {
            Log2.error(e);
            result.valid = false;
        }
        finally {
            IoUtils.closeSilently(zip);
        }
    }

    /**
     * A null intent counts as a capture, since this check runs before data.getData() is called.
     */
    private boolean isCaptureIntent(Intent data) {
        return data == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
    }

    /**
     * A state with a source URI loads from that URI. Otherwise it reads the local archive at the
     * landscape's path, reusing an already loaded mask. The mask is decoded before the photo
     * because readPhoto may size the photo to the mask's dimensions when the state has no source
     * URI.
     */
    public EraserState loadPhotoData(EraserState photoData) throws IOException {
        InputStream is = null;

        DebugLog.debug("PhotoIO", "loadPhotoOrLandscape: photoData=%s", photoData);

        if (photoData.sourcePhotoUri != null) {
            loadDataFromSource(photoData);
        }
        else {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(photoData.landscapeInfo.getLocalPath());
                if (photoData.maskBitmap == null) {
                    DebugLog.debug("PhotoIO", "loadPhotoOrLandscape: reading mask ...");
                    String name = "mask.png";
                    ZipEntry entry = zipFile.getEntry(name);
                    if (entry == null) {
                        throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", name));
                    }

                    photoData.maskBitmap = decodeZipEntry(entry, zipFile);

                    DebugLog.debug("PhotoIO", "loadPhotoOrLandscape: loaded mask %d x %d", photoData.maskBitmap.getWidth(), photoData.maskBitmap.getHeight());
                }

                String name = "photo.jpg";
                ZipEntry entry = zipFile.getEntry(name);
                if (entry == null) {
                    throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", name));
                }
                is = zipFile.getInputStream(entry);
                photoData.photoBitmap = readPhoto(photoData, new ZipEntrySource(entry, zipFile), 0);
            } catch (Throwable t) {
                // On any failure a freshly or previously held mask is recycled and cleared, so the
                // state never keeps a mask without a matching photo, and the error is rethrown
                // unchanged.
                if (photoData.maskBitmap != null) {
                    photoData.maskBitmap.recycle();
                    photoData.maskBitmap = null;
                }
                throw t;
            }
            finally {
                IoUtils.closeSilently(is);
                IoUtils.closeSilently(zipFile);
            }
        }

        return photoData;
    }


    /**
     * Decodes one archive entry at full size; a stream BitmapFactory can't decode becomes an
     * IOException naming the entry instead of a null return.
     */
    @NonNull
    private Bitmap decodeZipEntry(@NonNull ZipEntry entry, @NonNull ZipFile zipFile) throws IOException {
        Bitmap bitmap;
        InputStream is = null;
        try {
            is = zipFile.getInputStream(entry);
            bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                throw new IOException("Problem decoding stream for " + entry.getName());
            }
        }
        finally {
            if (is != null) {
                IoUtils.closeSilently(is);
            }
        }

        return bitmap;
    }

    /**
     * Reads the whole source once to compute the byte count and CRC32 and stores them as both size
     * and compressed size, the values a STORED zip entry needs before it is added. The source is
     * opened again by writePhotoBlob, so both openings must yield identical bytes or the archive's
     * checksum won't match.
     */
    public void configureZipEntry(PhotoSource photoSource, ZipEntry zipEntry) throws IOException {
        DebugLog.debug("PhotoIO", "configurePhotoBlobZipEntry");

        CRC32 crc = new CRC32();
        long totalSize = 0;
        InputStream stream = null;
        byte[] buffer = new byte[8 * 1024];
        try {
            stream = photoSource.openStream();
            if (stream == null) throw new IOException("configurePhotoBlobZipEntry: problem opennig stream");

            int bytesRead;
            while ((bytesRead = stream.read(buffer)) != -1) {
                totalSize += bytesRead;
                crc.update(buffer, 0, bytesRead);
            }
        }
        finally {
            IoUtils.closeSilently(stream);
        }

        zipEntry.setSize(totalSize);
        zipEntry.setCompressedSize(totalSize);
        zipEntry.setCrc(crc.getValue());
    }

    /**
     * Copies the source bytes verbatim in 8 KB chunks; only the input stream is closed here, and
     * the output stream stays open for the caller, e.g. to close the zip entry.
     */
    public void writePhotoBlob(OutputStream os, PhotoSource photoSource) throws IOException {
        DebugLog.debug("PhotoIO", "writePhotoBlob");
        InputStream in = null;
        int len;
        byte[] buf = new byte[8 * 1024];
        try {
            in = photoSource.openStream();
            if (in == null) throw new IOException("writePhotoBlob: problem openning stream");
            while ((len = in.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            DebugLog.debug("PhotoIO", "writePhotoBlob: %d bytes written", len);
        }
        finally {
            IoUtils.closeSilently(in);
        }
    }

    /**
     * The MIME type fetched here only feeds the debug log; isPngSource queries it again for the
     * decision.
     */
    private void loadDataFromSource(EraserState photoData) throws IOException {
        String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
        DebugLog.debug("PhotoIO", "loadDataFromSource: dataType=%s", type);
        if (isPngSource(photoData)) {
            loadDataFromPngSource(photoData);
        }
        else {
            UriPhotoSource photoSource = new UriPhotoSource(context, photoData.sourcePhotoUri);
            photoData.photoBitmap = readPhoto(photoData, photoSource, 0);
        }
    }

    /**
     * PNG is chosen when the provider's MIME type contains "png" or, failing that, when the last
     * path segment ends in ".png" in any case.
     */
    private boolean isPngSource(EraserState photoData) {
        String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
        if (type != null && type.toLowerCase().contains("png")) {
            return true;
        }
        if (photoData.sourcePhotoUri == null) {
            return false;
        }
        String name = photoData.sourcePhotoUri.getLastPathSegment();
        if (name != null) {
            return name.toLowerCase().endsWith(".png");
        }

        return false;
    }

    /**
     * Decodes the PNG normally and then builds a same-sized mask, marking every pixel with alpha
     * below 255 with ColorKiller.MASK_COLOR and every opaque pixel with 0.
     */
    private void loadDataFromPngSource(EraserState photoData) throws IOException {
        Bitmap photo = null;
        Bitmap mask = null;

        try {
            DebugLog.debug("PhotoIO", "loadDataFromPngSource: reading image ...");
            photo = readPhoto(photoData, new UriPhotoSource(context, photoData.sourcePhotoUri), 0);
            photoData.photoBitmap = photo;
            DebugLog.debug("PhotoIO", "loadDataFromPngSource: generating mask and horizon level detection");
            mask = photo.copy(Bitmap.Config.ARGB_8888, true);
            int size = photo.getHeight() * photo.getWidth();
            int[] pixels = new int[size];
            int[] maskPixels = new int[size];
            photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
            // Ends up as the row of the lowest translucent pixel, computed as index divided by
            // width; with width 100, index 250 is row 2. A fully opaque image leaves -1 and keeps
            // the existing horizon level.
            int horizonLevel = -1;
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                if (Color.alpha(pixel) < 255) {
                    maskPixels[i] = ColorKiller.MASK_COLOR;
                    horizonLevel = Math.max(horizonLevel, i / photo.getWidth());
                }
                else {
                    maskPixels[i] = 0;
                }
            }
            if (horizonLevel >= 0) {
                photoData.landscapeInfo.setHorizonLevel(horizonLevel);
            }
            mask.setPixels(maskPixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
            photoData.maskBitmap = mask;
        } finally {
            IoUtils.closeSilently(null);
        }

        DebugLog.debug("PhotoIO", "loadDataFromPngSource: finished");
    }

    /**
     * Adds the provider's orientation to the requested angle and wraps at 360, e.g. 270 + 180
     * gives 90.
     */
    private int computeRotation(EraserState photoData, int rotation) {
        rotation = (readExifOrientation(photoData.sourcePhotoUri) + rotation) % 360;
        return rotation;
    }

    /**
     * First reads only the image bounds from a marked stream. It then chooses a target size: the
     * mask's size when the state has no source URI, else targetSize when set, else the screen
     * size. The rotation comes from the provider and, failing that, from EXIF, and the smallest
     * workable sample size follows from trial allocations. The stream is rewound before each later
     * read and the final decode is rotated to upright.
     */
    private Bitmap readPhoto(EraserState photoData, PhotoSource photoSource, int rotation) throws IOException {
        InputStream is = null;
        boolean editing = !photoData.hasSourceUri();
        boolean strictSize = targetSize != null;
        DebugLog.debug("PhotoIO", "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s",
                rotation, editing, strictSize, photoSource, photoData);
        rotation = computeRotation(photoData, rotation);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        is = photoSource.openStream();
        // mark/reset needs a stream that supports it, so a plain stream is wrapped to allow
        // rewinding after the bounds pass.
        if (!is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        is.mark(is.available());
        BitmapFactory.decodeStream(is, null, o);
        int[] size = rs.lib.util.DisplayUtil.getScreenSize(context);
        int destWidth = size[0];
        int destHeight = size[1];
        if (editing) {
            destWidth = photoData.maskBitmap.getWidth();
            destHeight = photoData.maskBitmap.getHeight();
        }
        else if (strictSize) {
            destWidth = (int)targetSize.width;
            destHeight = (int)targetSize.height;
        }
        DebugLog.debug("PhotoIO", "readPhoto: destination width=%d, height=%d", destWidth, destHeight);
        int rawWidth = o.outWidth;
        int rawHeight = o.outHeight;
        DebugLog.debug("PhotoIO", "readPhoto: raw image width=%d, height=%d ", rawWidth, rawHeight);
        // From here photoWidth holds the raw width and photoHeight the raw height; they are swapped
        // below when the rotation is 90 or 270 degrees.
        photoData.photoWidth = o.outWidth;
        photoData.photoHeight = o.outHeight;
        is = resetStream(is, photoSource);
        // EXIF is read only when the provider reported no rotation and the URI isn't http or
        // https; the stream was just rewound so the EXIF reader starts at the first byte.
        if (rotation == 0 && (photoData.sourcePhotoUri == null || !"http".equalsIgnoreCase(photoData.sourcePhotoUri.getScheme()) && !"https".equalsIgnoreCase(photoData.sourcePhotoUri.getScheme()))) {
            rotation = ExifUtils.getRotation(is);
        }
        if (rotation % 180 != 0) {
            int swap = photoData.photoWidth;
            photoData.photoWidth = photoData.photoHeight;
            photoData.photoHeight = swap;
        }
        // Example: a 4000x3000 photo for a 1080x1920 screen gives floor(4000/1080) = 3, rounded
        // down to the power of two 2, so the trial starts at 2000x1500.
        int sampleSize = computeSampleSize((int) Math.round(Math.floor((float) Math.max(photoData.photoWidth, photoData.photoHeight) / Math.min(destWidth, destHeight))), false);
        int maxSampleSize = 16;
        while (sampleSize <= maxSampleSize) {
            DebugLog.debug("PhotoIO", "readPhoto: sample size %d", sampleSize);
            // For 2000x1500 with factor 7 this is 2000*1500*4*7 bytes, about 80 MB, plus a 20%
            // margin of 16 for 96 MB.
            int requiredMem = estimateMemoryMb(photoData.photoWidth / sampleSize, photoData.photoHeight / sampleSize);
            requiredMem += (int) Math.round(Math.ceil((float) requiredMem * 0.2F));
            long availMem = Math.round(MemoryUtil.getAvailableMemoryMb());
            DebugLog.debug("PhotoIO", "readPhoto: testing memory capability. Required %d Mb, available %d Mb", requiredMem, availMem);
            try {
                int bytesRequired = requiredMem * 1024 * 1024;
                // Success at this size ends the search; an OutOfMemoryError instead either changes
                // the editing flags or doubles the sample size.
                testMemoryAllocation(bytesRequired);
                break;
            }
            catch (OutOfMemoryError e) {
                DebugLog.debug("PhotoIO", "testMemoryAllocation: testing FAILED");
                // With no source URI the sample size stays fixed, so instead undo is turned off.
                // The original view is allowed only if three photo buffers fit, and mask display
                // only if two buffers plus 4 MB fit, both checked with hasMemoryFor's margin.
                if (editing) {
                    photoData.setUndoable(false);

                    // Check memory usage for advanced features
                    int bytesPerSample = 4;
                    // For 2000x1500 at sample 1 this is 12,000,000 bytes, about 11 MB, so the
                    // original view needs 33 MB and the mask 26 MB before the margin.
                    long photoBufferSize = photoData.photoWidth / sampleSize * (photoData.photoHeight / sampleSize) * bytesPerSample / 1024 / 1024;
                    long requiredForCropEdit = photoBufferSize * 3;
                    boolean showOriginal = hasMemoryFor(requiredForCropEdit);
                    photoData.setShowOriginal(showOriginal);
                    long requiredForMask = photoBufferSize * 2 + 4;
                    photoData.setShowMask(hasMemoryFor(requiredForMask));
                    DebugLog.error("PhotoIO", "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b", photoData.isShowMask(), photoData.isShowOriginal());
                    break;
                }
                else {
                    if (strictSize) {
                        DebugLog.error("PhotoIO", "readPhoto: not enough memory for strict size photo and all needed buffers");
                        IoUtils.closeSilently(is);
                        throw new NotEnoughMemoryException("Not enough memory");
                    }
                    // Doubling keeps the size a power of two for BitmapFactory, so the trials go
                    // 2, 4, 8, 16 and stop once 16 is passed.
                    sampleSize *= 2;
                }
            }
        }

        if (sampleSize > maxSampleSize) {
            DebugLog.error("PhotoIO", "readPhoto: max sample size reached!!!");
            IoUtils.closeSilently(is);
            throw new NotEnoughMemoryException("Not enough memory");
        }
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sampleSize;
        // The chosen sample size is stored on the state so other code can relate bitmap pixels to
        // the original photo's dimensions.
        photoData.sampleSize = decodeOpts.inSampleSize;
        Bitmap photo = null;
        try {
            is = resetStream(is, photoSource);
            photo = BitmapFactory.decodeStream(is, null, decodeOpts);
            if (photo == null) throw new IOException("Can't load photo");
            if (rotation != 0) {
                Matrix mat = new Matrix();
                mat.setRotate(rotation);
                // Rotation makes a new bitmap and recycles the decoded one; on an OutOfMemoryError
                // the partial result is recycled before rethrowing.
                Bitmap rotated = Bitmap.createBitmap(photo, 0,0, photo.getWidth(), photo.getHeight(), mat, false);
                photo.recycle();
                photo = rotated;
            }
        }
        catch (OutOfMemoryError e) {
            if (photo != null) {
                photo.recycle();
            }
            throw e;
        }
        finally {
            IoUtils.closeSilently(is);
        }

        DebugLog.debug("PhotoIO", "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d", photo.getWidth(), photo.getHeight(), rotation, photoData.sampleSize);

        return photo;
    }

    /**
     * Applies the same 20% margin as readPhoto, e.g. 10 MB needs 12 MB available.
     */
    private boolean hasMemoryFor(long requiredMb) {
        long required = requiredMb + Math.round(Math.ceil(requiredMb * 0.2f));
        long availMem = Math.round(MemoryUtil.getAvailableMemoryMb());
        return availMem >= required;
    }

    // Throws OutOfMemoryError when the given amount can't be allocated
    private void testMemoryAllocation(int bytesRequired) {
        // The array is dropped at once; only its successful allocation matters, and the gc call
        // hints that the space can be reclaimed.
        byte[] array = new byte[bytesRequired];
        DebugLog.debug("PhotoIO", "testMemoryAllocation: testing OK.");
        System.gc();
    }

    /**
     * Callers must use the returned stream: if reset fails, the old stream is closed and a new one
     * opened from the source, which also starts at the first byte.
     */
    public static InputStream resetStream(InputStream is, PhotoSource source) throws IOException {
        try {
            is.reset();
        } catch (IOException e) {
            DebugLog.debug("PhotoIO", "resetStream: reset error %s. Reopening stream.", e);
            IoUtils.closeSilently(is);
            is = source.openStream();
        }
        return is;
    }

    /**
     * Integer division truncates to whole megabytes, so images under about 1 MB of estimate count
     * as 0 before readPhoto's margin.
     */
    private int estimateMemoryMb(int sampleWidth, int sampleHeight) {
        int bytesPerSample = 4;
        int sampleMem = sampleWidth * sampleHeight * bytesPerSample * memoryFactor;
        return sampleMem / 1024 / 1024;
    }

    /**
     * Returns 0 for a null URI, a failed or empty query, or a provider without an orientation
     * column; the cursor is closed whenever one was returned.
     */
    public int readExifOrientation(@Nullable Uri photoUri) {
        int result = 0;
        Cursor cursor = null;

        if (photoUri != null) {
            cursor = queryMediaCursor(context, photoUri);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    if (columnIndex != -1) {
                        result = cursor.getInt(columnIndex);
                    }
                }
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Only SecurityException maps to null; the caller owns and must close a returned cursor.
     */
    @Nullable
    public static Cursor queryMediaCursor(@NonNull Context context, @NonNull Uri uri) {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        }
        catch (SecurityException e) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Rounds size to a power of two through log2, downward by default and upward when minimal: 5
     * gives 4, or 8 when minimal, and 0 or negative gives 1.
     */
    public static int computeSampleSize(int size, boolean minimal) {
        int result;
        if (size <= 0) {
            result = 1;
        }
        else {
            double v = (Math.log(size) / Math.log(2));
            result = (int) Math.pow(2, minimal ? Math.ceil(v) : Math.floor(v));
        }

        return result;
    }

    /**
     * Creates the capture directory and a random .jpg name, remembers its URI for the later
     * result, and adds one explicit camera intent per resolved activity with that URI as output.
     * The gallery pick becomes the chooser's main target, while camera intents and the landscape
     * gallery, when archives exist, are offered as extra initial intents.
     */
    public Intent createCaptureChooser() throws Exception {
        File captureDir = new File(Environment.getExternalStorageDirectory() + File.separator + AppDirs.root + "/camera" + File.separator);
        captureDir.mkdirs();
        String photoFileName = UUID.randomUUID().toString() + ".jpg";
        photoUri = Uri.fromFile(new File(captureDir, photoFileName));
        List<Intent> allIntents = new ArrayList<>();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            throw new Exception("Can't find package manager");
        }
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(cameraIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent intent = new Intent(cameraIntent).setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)).setPackage(packageName).putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                allIntents.add(intent); }
        }

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(galleryIntent, Strings.get("Select source"));
        if (hasLandscapeFiles()) {
            Intent landscapeGalleryIntent = new Intent(context, LandscapeGallery.class);
            allIntents.add(landscapeGalleryIntent);
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        return chooserIntent;
    }

    /**
     * True only when the external landscapes directory exists and lists at least one name ending
     * in ".yla".
     */
    public boolean hasLandscapeFiles() {
        File localFilesDir = new File(Environment.getExternalStorageDirectory() + File.separator + AppDirs.landscapes);
        if (localFilesDir.exists()) {
            String[] fileList = localFilesDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.endsWith(".yla");
                }
            });

            boolean hasLocalFiles = fileList != null && fileList.length > 0;
            if (hasLocalFiles) {
                return true;
            }
        }
        return false;
    }


    public interface Callback {
        void call();
    }

    /**
     * Checks for the landscape's archive under the given storage location by its name plus ".yla".
     */
    public boolean hasCachedFile(EraserState photoData, int location) {
        File file = getLandscapeFile(photoData.landscapeInfo, location);
        return file != null && file.exists();
    }

    @NonNull
    public File getLandscapeFile(LandscapeInfo landscape, int location) {
        String name = landscape.getName();
        return getNamedLandscapeFile(name, location);
    }

    @NonNull
    public File getNamedLandscapeFile(String name, int location) {
        String fileName = name + ".yla";
        return new File(getCacheDirectoryPath(location) + File.separator + fileName);
    }

    /**
     * Paths are built, not created; the directories may not exist yet.
     */
    @NonNull
    public String getCacheDirectoryPath(int location) {
        String path;
        // 3: app cache, 4: app files, 5: external cache, otherwise external storage
        switch (location) {
            case 3:
                File dir = new File(context.getCacheDir().getAbsolutePath(), ".thumbnails");
                path = dir.getAbsolutePath();
                break;
            case 4:
                dir = new File(context.getFilesDir(), AppDirs.localLandscapes);
                path = dir.getAbsolutePath();
                break;
            case 5:
                dir = new File(context.getExternalCacheDir(), ".landscapes_temp");
                path = dir.getAbsolutePath();
                break;
            default:
                path = Environment.getExternalStorageDirectory() + File.separator + AppDirs.landscapes;
                break;
        }
        return path;
    }

    /**
     * Tries "name.yla", then "name_1.yla", "name_2.yla" and so on until a file is missing.
     */
    public File getUniqueLandscapeFile(String landscapeName, int destination) {
        File file = new File(getCacheDirectoryPath(destination), landscapeName + ".yla");
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectoryPath(destination), landscapeName + "_" + i + ".yla");
        }

        return file;
    }

    /**
     * The counter is raised before the first suffixed try, so after "name" the next candidate is
     * "name_2".
     */
    public String getUniqueLandscapeName(String landscapeName, int destination) {
        File file = new File(getCacheDirectoryPath(destination), landscapeName + ".yla");
        int i = 1;
        String uniqueName = landscapeName;
        while (file.exists()) {
            i++;
            uniqueName = landscapeName + "_" + i;
            file = new File(getCacheDirectoryPath(destination), uniqueName + ".yla");
        }

        return uniqueName;
    }

    /**
     * Inner result object whose private fields PhotoIO sets directly; valid, crop and mask flags
     * all start false and landscape starts null.
     */
    public class PickResult {
        private boolean valid = false;
        private boolean cropEnabled = false;
        private boolean maskEnabled = false;
        private LandscapeInfo landscape = null;
        public Uri uri;

        public boolean isValid() {
            return valid;
        }

        public boolean isMaskEnabled() {
            return maskEnabled;
        }

        public LandscapeInfo getLandscape() {
            return landscape;
        }
    }

    /**
     * Returns a new bitmap rotated by angle modulo 360; the input bitmap is left to the caller.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        Matrix m = new Matrix();
        m.setRotate(angle % 360);
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                m, false);
    }

    /**
     * Passing null returns readPhoto to screen-sized decoding with doubling on low memory.
     */
    public void setTargetSize(Size size) {
        this.targetSize = size;
    }

    public void setMemoryFactor(int memoryFactor) {
        this.memoryFactor = memoryFactor;
    }
}
