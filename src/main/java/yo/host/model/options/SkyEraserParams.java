package yo.host.model.options;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import rs.lib.json.JsonUtil;

/**
 * The sky eraser's last parameters (the Bundle it returns as "extra_params"), kept in the
 * "skyEraser" object of the options JSON and handed to it again next time.
 */
public class SkyEraserParams {
    public Bundle load() {
        String text = JsonUtil.getString(GeneralPrefs.getJson("skyEraser", false), "params", null);
        // Nothing saved yet gives null, so the eraser starts without parameters.
        if (text == null) return null;
        byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        // The bytes must come from marshall() in save(); a Parcel is not meant for long-term
        // storage across platform versions.
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end; without this reset readBundle would read
        // nothing.
        parcel.setDataPosition(0);
        // The class loader lets the bundle recreate the app's own Parcelable values.
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        return bundle;
    }

    public void save(Bundle params) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(params);
        // NO_WRAP keeps the text on one line inside the JSON string; load() decodes with the same
        // flag.
        String text = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        parcel.recycle();
        JsonUtil.putString(GeneralPrefs.getJson("skyEraser", true), "params", text);
    }
}
