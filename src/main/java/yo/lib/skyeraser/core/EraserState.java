/*
 * Holds the working data of one sky-erase session: the downsampled photo and mask bitmaps, sample
 * size, photo dimensions, landscape info, source URI and several display and progress flags.
 * Parceling saves the flags, sizes, landscape info as a serialized string, the URI, processed and
 * flipped, but never the bitmaps, so a restored state has to get its bitmaps loaded again. The
 * copy constructor and copyFrom share references to the bitmaps and landscape info rather than
 * duplicating them. The recycle methods free the bitmaps and clear the fields, and
 * hasRecycledBitmaps reports when they are gone.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Eraser state data holder
 */

public class EraserState implements Parcelable {
    /**
     * Factor that the horizon loader multiplies bitmap coordinates by before storing a horizon
     * level.
     */
    public int sampleSize;
    public int photoWidth;
    public int photoHeight;

    /**
     * The bitmap fields are not written to the parcel, so after restoring from one they are null.
     */
    public transient Bitmap maskBitmap;
    public transient Bitmap photoBitmap;
    public Uri sourcePhotoUri;
    public transient Bitmap resultBitmap;
    public LandscapeInfo landscapeInfo;
    public boolean flipped;

    private boolean undoable = true;
    private boolean showOriginal = true;
    private boolean showMask = true;
    private boolean hasPreview;
    private boolean processed;

    // Copy constructor
    public EraserState(EraserState from) {
        if (from == null)
            throw new IllegalArgumentException("Can't call copy constructor on null reference!");
        this.sampleSize = from.sampleSize;
        this.photoWidth = from.photoWidth;
        this.photoHeight = from.photoHeight;

        // Bitmaps and landscape info are shared, not cloned; recycling them through either state
        // also recycles them for the other.
        this.maskBitmap = from.maskBitmap;
        this.photoBitmap = from.photoBitmap;
        this.landscapeInfo = from.landscapeInfo;
        this.resultBitmap = from.resultBitmap;
        this.sourcePhotoUri = from.sourcePhotoUri;

        // showOriginal and showMask keep their default of true here, and processed and flipped
        // keep false.
        this.hasPreview = from.hasPreview;
        this.undoable = from.isUndoable();
    }


    // default constructor
    public EraserState() {

    }

    // constructor for new data source
    public EraserState(LandscapeInfo info, Uri sourcePhotoUri) {
        landscapeInfo = info;
        this.sourcePhotoUri = sourcePhotoUri;
    }


    /**
     * The three flags are always overwritten, while numbers are taken only when nonzero and
     * references only when non-null, so merging a partly filled state keeps this state's existing
     * values; hasPreview, processed and flipped are left unchanged.
     */
    public void copyFrom(EraserState from) {
        showOriginal = from.isShowOriginal();
        showMask = from.isShowMask();
        undoable = from.isUndoable();

        if (from.sampleSize != 0) this.sampleSize = from.sampleSize;
        if (from.photoHeight != 0) this.photoHeight = from.photoHeight;
        if (from.photoWidth != 0) this.photoWidth = from.photoWidth;

        if (from.landscapeInfo != null) this.landscapeInfo = from.landscapeInfo;
        if (from.photoBitmap != null) this.photoBitmap = from.photoBitmap;

        if (from.maskBitmap != null) this.maskBitmap = from.maskBitmap;
        if (from.resultBitmap != null) this.resultBitmap = from.resultBitmap;
        if (from.sourcePhotoUri != null) this.sourcePhotoUri = from.sourcePhotoUri;

    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Both creator methods delegate, one to the Parcel constructor and one to a plain array
     * allocation.
     */
    public static final Parcelable.Creator<EraserState> CREATOR =
            new Parcelable.Creator() {
                public EraserState createFromParcel(Parcel in) {
                    return parcelToState(in);
                }

                public EraserState[] newArray(int size) {
                    return newStateArray(size);
                }

                public EraserState parcelToState(Parcel in) {
                    return new EraserState(in);
                }

                public EraserState[] newStateArray(int size) {
                    return new EraserState[size];
                }
            };

    /**
     * Fields must be read in exactly the order writeToParcel writes them; changing one side
     * without the other shifts every later value.
     */
    public EraserState(Parcel in) {

        showOriginal = in.readInt() == 1;
        showMask = in.readInt() == 1;
        undoable = in.readInt() == 1;
        sampleSize = in.readInt();
        photoWidth = in.readInt();
        photoHeight = in.readInt();
        String xmlInfoStr = in.readString();
        // A null string leaves landscapeInfo null; otherwise the rebuilt info is also put into
        // LandscapeInfoCollection.
        if (xmlInfoStr != null) {
            landscapeInfo = new LandscapeInfo();
            landscapeInfo.deserialize(xmlInfoStr);
            LandscapeInfoCollection.geti().put(landscapeInfo);
        }
        // The class loader is passed so the Parcel can rebuild the Uri.
        sourcePhotoUri = in.readParcelable(getClass().getClassLoader());
        processed = in.readInt() == 1;
        flipped = in.readInt() == 1;

    }

    @Override
    public String toString() {
        // The isNew label shows whether a source URI is present.
        return String.format(Locale.US, "%s: [sourcePhotoUri=%s, photoWidth=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b]",
                super.toString(),
                sourcePhotoUri, photoWidth,
                landscapeInfo, sampleSize, hasSourceUri());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(showOriginal ? 1 : 0);
        out.writeInt(showMask ? 1 : 0);
        out.writeInt(undoable ? 1 : 0);
        out.writeInt(sampleSize);
        out.writeInt(photoWidth);
        out.writeInt(photoHeight);
        // landscapeInfo must be non-null here because serializeToString is called on it directly.
        String xmlInfoStr = landscapeInfo.serializeToString();
        out.writeString(xmlInfoStr);
        out.writeParcelable(sourcePhotoUri, 0);
        out.writeInt(processed ? 1 : 0);
        out.writeInt(flipped ? 1 : 0);
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    public boolean isShowOriginal() {
        return showOriginal;
    }

    public void setShowMask(boolean showMask) {
        this.showMask = showMask;
    }

    public boolean isShowMask() {
        return showMask;
    }

    public boolean hasSourceUri() {
        return sourcePhotoUri != null;
    }

    public boolean canEdit() {
        // With a source URI this is true without touching landscapeInfo; without one,
        // landscapeInfo must be non-null.
        return hasSourceUri() || landscapeInfo.isEditable();
    }

    public boolean hasRecycledBitmaps() {
        // && binds tighter than ||: true when both bitmaps are null, or when one that is present
        // has been recycled; for example a live photo with a null mask gives false.
        return maskBitmap == null && photoBitmap == null || maskBitmap != null && maskBitmap.isRecycled() || photoBitmap != null && photoBitmap.isRecycled();
    }

    public void recycleBitmaps() {
        // Each bitmap is recycled and its field set to null, so afterwards hasRecycledBitmaps
        // returns true.
        recyclePhotoBitmap();
        recycleMaskBitmap();
    }

    public void recyclePhotoBitmap() {
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
    }

    public void recycleMaskBitmap() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    public boolean isProcessed() {
        return processed;
    }

    /**
     * Unlike hasPreview, this flag is written to and read from the parcel.
     */
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public void setUndoable(boolean undoable) {
        this.undoable = undoable;
    }

    public boolean isUndoable() {
        return undoable;
    }
}
