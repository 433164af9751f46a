/*
 * Describes one landscape: its id, type, name, photo credits, size, horizon and sky levels,
 * rotation, per-orientation pivot and undisclosed size, and where it lives (URL or local path).
 * readJson and writeJson convert it to and from the ywlj JSON form; loadJson, saveJson,
 * serializeToString and deserialize wrap them. Setters that report changes record them in one
 * pending LandscapeInfoDelta through requestDelta. apply then runs validate, which sends that
 * delta to onChange listeners as a "change" event and clears it.
 */
package yo.lib.stage.landscape;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.FloatRange;
import rs.lib.Log2;
import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;
import rs.lib.graphics.PointF;
import rs.lib.graphics.SizeF;
import rs.lib.json.JsonUtil;
import rs.lib.json.Options;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.FileUtil;
import rs.lib.util.IdGenerator;
import rs.lib.validation.ValidateAction;

import yo.lib.landscape.LandscapeRegistry;

public class LandscapeInfo {
    public static final int CURRENT_FORMAT_VERSION = 2;
    public static final String LANDSCAPE_INFO_FILE_NAME = "landscape.ywlj";
    public static final String PHOTO_FILE_NAME = "photo.jpg";
    public static final String MASK_FILE_NAME = "mask.png";
    public static final String THUMBNAIL_FILE_SUFFIX = ".thumb_new";
	public static final String NATIVE_ID_PREFIX = "com.yowindow.";
	public static final String PICTURE_ID_PREFIX = "picture.";
    public static final String LANDSCAPE_ID_SUFFIX_FORMAT = "/l/%s";
    public static final String LANDSCAPE_THUMB_URI_SUFFIX = "/thumb.jpg";
    public static final String LANDSCAPE_PHOTO_SUFFIX = "/photo.jpg";
    public static final String LANDSCAPE_MASK_SUFFIX = "/mask.png";
    public static final String LANDSCAPE_MANIFEST_SUFFIX = "/manifest.ywlj";
    public static final String FILE_EXTENSION = "yla";
    public static final String JSON_FILE_EXTENSION = "ywlj";
    public static final String MIME_TYPE = "application/yowindow";

	public static final String TYPE_PLUGIN = "plugin";
	public static final String TYPE_PICTURE = "picture";

    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";

	/**
	 * myDelta is cleared before dispatching, so changes that listeners request go into a new delta
	 * instead of being lost in the one being sent. The work runs under the same instance lock as
	 * the synchronized accessors.
	 */
	private Runnable validate = new Runnable() {
		public void run() {
			synchronized (LandscapeInfo.this) {
				
				if (myDelta != null) {
                    LandscapeInfoDelta delta = myDelta;
                    myDelta = null;
					EventData e = new EventData("change", delta);
					onChange.dispatch(e);
				}
			}
		}
	};
	
	/**
	 * These are the defaults until readJson overwrites them; formatVersion starts at the current
	 * format for infos built in code.
	 */
	private int myVersion = 1;
    private int myFormatVersion = CURRENT_FORMAT_VERSION;
    private boolean myAllowPublish;

    private int myRotation;

    /**
     * Holds the pivot and undisclosed size for one screen orientation, stored under the portrait
     * and landscape keys in JSON.
     */
    public static class OrientationInfo implements Cloneable {
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Object.clone is shallow, so the copy shares its pivot and size objects with the
         * original. The catch cannot trigger, because the class implements Cloneable.
         */
        public OrientationInfo copy() {
            OrientationInfo result = null;
            try {
                result = (OrientationInfo)clone();
            }
            catch (CloneNotSupportedException e) {
            }
            return result;
        }

        public PointF getPivot() {
            return myPivot;
        }

        public void setPivot(PointF value) {
            myPivot = value;
        }

        public String toString() {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.x, myPivot.y);
        }

        public SizeF getUndisclosedSize() {
            return myUndisclosedSize;
        }

        public void setUndisclosedSize(SizeF value) {
            myUndisclosedSize = value;
        }

        private PointF myPivot;
        private SizeF myUndisclosedSize;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof OrientationInfo)) {
                return false;
            }
            OrientationInfo other = (OrientationInfo)o;

            // The same instance counts as equal without reading any fields. Otherwise pivot x and
            // y and undisclosed width and height must all match exactly.
            return this != o ? myPivot.x == other.myPivot.x && myPivot.y == other.myPivot.y && myUndisclosedSize.height == other.myUndisclosedSize.height && myUndisclosedSize.width == other.myUndisclosedSize.width : true;
        }
    }

	/**
	 * A value of -1 marks the horizon as unset; isHorizonLevelSet checks for it and writeJson
	 * leaves it out.
	 */
	private int myHorizonLevel = -1;
    private int myHudConflictLevel = -1;


    public EventDispatcher onChange = new EventDispatcher();

	private Class<Landscape> myClass;
	/**
	 * Holds the changes made since the last apply; it is null when nothing is pending.
	 */
	private LandscapeInfoDelta myDelta = null;
	private String myId = null;
	private String myType = null;
	private String myName = null;
    private String myDescription;
    private String myPhotoSource;
    private String myPhotoAuthor;
    private String myPhotoUrl;
    private String myUrl = null;
	private String myLocalPath = null;
    private int myWidth = -1;
    private int myHeight = -1;
    private FloatRange mySkyLevelRange = null;
    private FloatRange myPortraitXRange;
    private Options myOptions = new Options();
    /**
     * Wraps validate: requestDelta invalidates this action and apply validates it.
     */
    private ValidateAction myValidateAction = new ValidateAction(validate, "Landscape.validate()");
    private boolean myWantSky = true;

    private boolean myIsOutlineBlurRequired = false;

    private OrientationInfo myPortraitInfo;
    private OrientationInfo myLandscapeInfo;

    public void saveJson(File dstFile) throws IOException {
        JSONObject json = new JSONObject();
        this.writeJson(json);
        JsonUtil.writeToFile(dstFile, json);
    }

    public void saveJson(OutputStream os) {
        JSONObject json = new JSONObject();
        this.writeJson(json);
        JsonUtil.writeToStream(os, json);
    }

    public static LandscapeInfo loadJson(String filePath, InputStream is) throws IOException, JSONException {
        JSONObject json = JsonUtil.readFromStream(is);
        LandscapeInfo info = new LandscapeInfo();
        info.readJson(json);
        info.myLocalPath = filePath;
        if (filePath.startsWith("file://")) {
            info.myLocalPath = filePath.replace("file://", "");
        }

        return info;
    }

    public String serializeToString() {
        JSONObject json = new JSONObject();
        this.writeJson(json);
        return JsonUtil.toJsonString(json);
    }

    /**
     * Malformed JSON is logged and ignored, leaving the current values unchanged.
     */
    public void deserialize(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log2.error(e);
            return;
        }
        this.readJson(json);
    }

    public String getDescription() {
        return myDescription;
    }

    public String getPhotoSource() {
        return myPhotoSource;
    }

    public synchronized void writeJson(JSONObject jo) {
		// The real id is never written; a fixed marker string is stored in its place, so an info
		// read back from this JSON gets that marker as its id.
		JsonUtil.putString(jo, "id", "#missing-on-purpose");
        JsonUtil.putInt(jo, "version", myVersion);
        JsonUtil.putInt(jo, "formatVersion", myFormatVersion);
        JsonUtil.putString(jo, "photoAuthor", myPhotoAuthor);
        JsonUtil.putString(jo, "photoUrl", myPhotoUrl);
        JsonUtil.putInt(jo, "rotation", myRotation);
		JsonUtil.putString(jo, "type", myType);
        JsonUtil.putString(jo, "name", myName);
        JsonUtil.putString(jo, "photoSource", myPhotoSource);
        JsonUtil.putString(jo, "description", myDescription);
        JsonUtil.putBoolean(jo, "wantSky", myWantSky);
        if (myPortraitXRange != null) {
            JSONObject jr = JsonUtil.createObject(jo, "portraitXRange");
            JsonUtil.putDouble(jr, "min", myPortraitXRange.getMin());
            JsonUtil.putDouble(jr, "max", myPortraitXRange.getMax());
        }
        // An unset horizon (-1) is left out; readJson then defaults it back to -1.
        if (myHorizonLevel != -1) JsonUtil.putInt(jo, "horizonLevel", myHorizonLevel);

        JsonUtil.putBoolean(jo, "allowPublish", myAllowPublish);
        JsonUtil.putBoolean(jo, "outlineBlurRequired", myIsOutlineBlurRequired);

        writePortraitAndLandscapeJson(jo);

	}

	public synchronized void readJson(JSONObject jo) {
        // A null object is ignored entirely, and no change is reported.
        if (jo == null) return;
		String id = JsonUtil.getString(jo, "id");
        String landscapeType = JsonUtil.getString(jo, "type");
        // type is the one required key. Without it, reading stops with LandscapeFormatException
        // before any field has been changed.
        if (landscapeType == null) throw new LandscapeFormatException("no_type");
		String name = JsonUtil.getString(jo, "name");
        String description = JsonUtil.getString(jo, "description");
        // A missing description or photo source becomes an empty string rather than null.
        if (description == null) description = "";
        String photoSource = JsonUtil.getString(jo, "photoSource");
        if (photoSource == null) photoSource = "";
        myPhotoSource = photoSource;
        myPhotoAuthor = JsonUtil.getString(jo, "photoAuthor", "");
        myPhotoUrl = JsonUtil.getString(jo, "photoUrl", "");
        myDescription = description;
		myName = name;
		myId = id;
		myType = landscapeType;
        myWantSky = true;
        // Files without wantSky fall back to the hasSky key, and to true if neither key exists.
        if (jo.has("wantSky")) {
            myWantSky = JsonUtil.getBoolean(jo, "wantSky", true);
        }
        else {
            myWantSky = JsonUtil.getBoolean(jo, "hasSky", true);
        }

        myRotation = JsonUtil.getInt(jo, "rotation", 0);
        myHorizonLevel = JsonUtil.getInt(jo, "horizonLevel", -1);
        myHudConflictLevel = JsonUtil.getInt(jo, "hudConflictLevel", -1);
        myWidth = JsonUtil.getInt(jo, "width", -1);
        myHeight = JsonUtil.getInt(jo, "height", -1);
        JSONObject jr = JsonUtil.getObject(jo, "skyLevelRange");
        mySkyLevelRange = parseRange(jr);
        jr = JsonUtil.getObject(jo, "portraitXRange");
        myPortraitXRange = parseRange(jr);
        myAllowPublish = JsonUtil.getBoolean(jo, "allowPublish", false);

        // Files without formatVersion count as format 1, which makes isOutlineBlurRequired return
        // true.
        myVersion = JsonUtil.getInt(jo, "version", 1);
        myFormatVersion = JsonUtil.getInt(jo, "formatVersion", 1);
        myIsOutlineBlurRequired = JsonUtil.getBoolean(jo, "outlineBlurRequired", false);

        parseLandscapeAndPortrait(jo);

        // Every completed read records a change, whether or not any value differed.
        requestDelta();
	}

    public synchronized String getId() {
        return myId;
    }

    public synchronized void setId(String value) {
        // As with the other checked setters, only a change judged by ExceptionUtil.equal records a
        // delta.
        if (!ExceptionUtil.equal(myId, value)) {
            myId = value;
            requestDelta();
        }
    }

    public static String generateUid() {
        // The id generator is seeded with the current time in milliseconds.
        long time = new Date().getTime();
        return IdGenerator.create(time);
    }

	public synchronized String getLandscapeId() {
		String result;
        if (this.getId() != null && LandscapeRegistry.isYowindowId(this.getId()))
            result = this.getId();
        else if (myUrl != null)
			result = myUrl;
        else if (myLocalPath != null) {
            ExceptionUtil.check(!myLocalPath.startsWith("file://"), "myLocalPath must NOT contain file schema!!!");
            result = "file://" + myLocalPath;
        }
        else
			result = null;
		return result;
	}
	
	public synchronized String getType() {
		return myType;
	}

    public synchronized void setType(String value) {
        if (!ExceptionUtil.equal(myType, value)) {
            myType = value;
            requestDelta();
        }
    }

    public synchronized String getName() {
        return myName;
    }

    public synchronized void setName(String value) {
        if (!ExceptionUtil.equal(myName, value)) {
            myName = value;
            requestDelta();
        }
    }

	public synchronized Class<Landscape> getLandscapeClass() {
		return myClass;
	}
	
	public synchronized void setLandscapeClass(Class<Landscape> value) {
		// A delta is recorded even when the class is unchanged.
		myClass = value;
        requestDelta();
	}

    /**
     * Unlike most setters, this one records no delta, so onChange listeners are not told.
     */
    public synchronized void setWantSky(boolean value) {
        myWantSky = value;
    }

    public synchronized boolean wantSky() {
        return myWantSky;
    }

    public synchronized int getWidth() {
        return myWidth;
    }

    public synchronized void setWidth(int v) {
        if (myWidth != v) {
            myWidth = v;
            requestDelta();
        }
    }

    public synchronized int getHeight() {
        return myHeight;
    }

    public synchronized void setHeight(int v) {
        if (myHeight != v) {
            myHeight = v;
            requestDelta();
        }
    }

    public synchronized FloatRange getSkyLevelRange() {
        return mySkyLevelRange;
    }

    public synchronized void setPortraitXRange(FloatRange v) {
        myPortraitXRange = v;
    }

    public synchronized FloatRange getPortraitXRange() {
        return myPortraitXRange;
    }

    public synchronized Options getOptions() {
        return myOptions;
    }

    public synchronized void setLocalPath(String path) {
        // Paths must be given without the scheme; getLandscapeId adds it when it builds the id.
        ExceptionUtil.check(!path.startsWith("file://"), "path must NOT contain schema!!!");
        myLocalPath = path;
    }
	
	public synchronized String getLocalPath() {
		return myLocalPath;
	}

    public String getUrl() {
        return myUrl;
    }

    public void setUrl(String url) {
        this.myUrl = url;
    }

    public synchronized void setHorizonLevel(int v) {
        myHorizonLevel = v;
        // Flags horizonLevel in the pending delta, so listeners can tell a horizon change from
        // other changes.
        requestDelta().horizonLevel = true;
    }

    public synchronized int getHorizonLevel() {
        return myHorizonLevel;
    }

    public synchronized int getHudConflictLevel() {
        return myHudConflictLevel;
    }

    /**
     * Returns null when the object is absent or when either bound reads as NaN, so a
     * half-specified range counts as no range.
     */
    private synchronized FloatRange parseRange(JSONObject jo) {
        if (jo == null) return null;
        FloatRange result = null;
        float min = JsonUtil.getFloat(jo, "min");
        float max = JsonUtil.getFloat(jo, "max");
        if (!Float.isNaN(min) && !Float.isNaN(max)) {
            result = new FloatRange(min, max);
        }
        return result;
    }

	public synchronized void apply() {
		// Delegates to the ValidateAction built around validate, which sends any pending delta to
		// listeners.
		myValidateAction.validate();	
	}

    public synchronized boolean isHorizonLevelSet() {
        return myHorizonLevel != -1;
    }

    public void resetHorizonLevel() {
        myHorizonLevel = -1;
    }

    /**
     * Drops both orientation entries, so the next writeJson writes neither a portrait nor a
     * landscape object.
     */
    public synchronized void resetDisplayModeParams() {
        myLandscapeInfo = null;
        myPortraitInfo = null;
    }

    public synchronized void setDescription(String value) {
        myDescription = value;
    }


    public synchronized void setPhotoSource(String v) {
        myPhotoSource = v;
    }

    /**
     * Changes made before apply all go into one delta object. Callers may set flags on the
     * returned delta, as setHorizonLevel does.
     */
    public synchronized LandscapeInfoDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LandscapeInfoDelta();
        }
        myValidateAction.invalidate();
        return myDelta;
    }

    private void writeDisplayModeParamsJson(OrientationInfo info, JSONObject jo, String name) {
        JSONObject json = JsonUtil.createObject(jo, name);
        JSONObject pivot = JsonUtil.createObject(json, "pivot");
        // Pivot coordinates are rounded to whole numbers; for example, 12.6 becomes 13.
        JsonUtil.putInt(pivot, "x", Math.round(info.getPivot().x));
        JsonUtil.putInt(pivot, "y", Math.round(info.getPivot().y));
        // Math.round would turn a NaN width into 0, so writing stops with a RuntimeException
        // instead.
        if (Float.isNaN(info.getUndisclosedSize().width)) {
            throw new RuntimeException("width missing");
        }
        JSONObject size = JsonUtil.createObject(json, "undisclosedSize");
        JsonUtil.putInt(size, "width", Math.round(info.getUndisclosedSize().width));
        JsonUtil.putInt(size, "height", Math.round(info.getUndisclosedSize().height));
    }

    private void writePortraitAndLandscapeJson(JSONObject jo) {
        OrientationInfo landscapeInfo = getLandscapeInfo();
        if (landscapeInfo != null)
            writeDisplayModeParamsJson(landscapeInfo, jo, "landscape");

        OrientationInfo portraitInfo = getPortraitInfo();
        if (portraitInfo != null)
            writeDisplayModeParamsJson(portraitInfo, jo, "portrait");
    }
    
    /**
     * Returns null when the named object is absent, or when its undisclosedSize has no width; in
     * the second case the error is logged together with the pivot x.
     */
    private OrientationInfo parseOrientationInfo(JSONObject jo, String name) {
        OrientationInfo info = null;
        JSONObject json = JsonUtil.getObject(jo, name);
        if (json != null) {
            JSONObject pivot = JsonUtil.getObject(json, "pivot");
            info = new OrientationInfo();
            PointF orientationPivot = new PointF(JsonUtil.getFloat(pivot, "x"), JsonUtil.getFloat(pivot, "y"));
            info.setPivot(orientationPivot);

            JSONObject size = JsonUtil.getObject(json, "undisclosedSize");
            SizeF undisclosedSize = new SizeF();
            if (!size.has("width")) {
                Log2.error("width missing");
                Log2.setExtra("LandscapeInfo, read undisclosed-width", "pivot.x=" + orientationPivot.x);
                return null;
            }

            // Sizes are rounded on read as well, so any fractions in the file are dropped to the
            // nearest whole value.
            undisclosedSize.width = Math.round(JsonUtil.getFloat(size, "width"));
            undisclosedSize.height = Math.round(JsonUtil.getFloat(size, "height"));
            info.setUndisclosedSize(undisclosedSize);
        }
        return info;
    }

    private void parseLandscapeAndPortrait(JSONObject jo) {
        myPortraitInfo = parseOrientationInfo(jo, "portrait");
        myLandscapeInfo = parseOrientationInfo(jo, "landscape");
    }

    public synchronized OrientationInfo getPortraitInfo() {
        return myPortraitInfo;
    }

    public synchronized OrientationInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }

    public synchronized void setPortraitInfo(OrientationInfo portraitInfo) {
        myPortraitInfo = portraitInfo;
    }

    public synchronized void setLandscapeInfo(OrientationInfo landscapeInfo) {
        myLandscapeInfo = landscapeInfo;
    }

    /**
     * Editable only when the info has no path, or when its .yla file lies in the external
     * landscapes directory.
     */
    public boolean isEditable() {
        String localPath = myLocalPath;
        if (localPath == null) return true;
        // A path that does not end in the yla extension is never editable, even when it lies
        // inside the landscapes directory.
        if (!localPath.endsWith(FILE_EXTENSION)) return false;
        if (localPath.indexOf("file://") == 0) {
            localPath = localPath.substring("file://".length());
        }
        String editableDir = FileUtil.canonicalPath(Environment.getExternalStorageDirectory() + File.separator + yo.lib.AppDirs.landscapes);
        // The file's parent directory is compared, not the file itself, so a file in a nested
        // subfolder does not count; both sides pass through FileUtil.canonicalPath first.
        localPath = FileUtil.canonicalPath(new File(localPath).getParent());
        return ExceptionUtil.equal(localPath, editableDir);
    }

    public static String normalizeUrl(String url) {
        if (url == null) return null;
        if (url.indexOf("file://") == 0) {
            url = url.substring("file://".length());
        }
        return url;
    }


    @Override
    public synchronized String toString() {
        return String.format("name=%s, type=%s, path=%s", myName, myType, myLocalPath);
    }


    /**
     * An unchecked exception, so callers of readJson need not declare it.
     */
    public static class LandscapeFormatException extends RuntimeException {

        public LandscapeFormatException(String s) {
            super(s);
        }

    }

    public boolean isAllowPublish() {
        return myAllowPublish;
    }

    public void setAllowPublish(boolean allowPublish) {
        this.myAllowPublish = allowPublish;
    }

    public int getRotation() {
        return myRotation;
    }

    public void setRotation(int value) {
        myRotation = value;
    }

    /**
     * direction is added in degrees and wrapped once. For example, 350 + 20 gives 10 and 10 - 30
     * gives 340, while exactly 360 is kept as 360.
     */
    public void rotate(int direction) {
        myRotation += direction;
        if (myRotation > 360) {
            myRotation -= 360;
        }
        else if (myRotation < 0) {
            myRotation += 360;
        }
    }

    public String getPhotoAuthor() {
        return myPhotoAuthor;
    }

    public void setPhotoAuthor(String photoAuthor) {
        this.myPhotoAuthor = photoAuthor;
    }

    public String getPhotoUrl() {
        return myPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.myPhotoUrl = photoUrl;
    }

    public boolean isOutlineBlurRequired() {
        // Infos in an older format always require outline blur; from the current format onward,
        // the stored flag decides.
        return myFormatVersion < CURRENT_FORMAT_VERSION ? true : myIsOutlineBlurRequired;
    }

    public void setOutlineBlurRequired(boolean value) {
        // Like setWantSky, this records no delta.
        if (myIsOutlineBlurRequired == value) return;
        myIsOutlineBlurRequired = value;

    }

}
