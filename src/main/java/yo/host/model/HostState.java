package yo.host.model;

import android.content.Context;
import android.content.SharedPreferences;

import yo.host.Host;

/**
 * The one licence state: full version or free. The unlimited edition is always full; a purchase
 * or redeemed code makes the free edition full, and that is kept across starts.
 */
public class HostState {
    private static final String KEY_FULL_VERSION = "fullVersion";

    private boolean myFullVersion;

    public HostState() {
        // The unlimited edition ignores the stored flag; the free edition reads it, false when
        // never saved.
        myFullVersion = HostModel.edition == HostModel.Edition.UNLIMITED || getPrefs().getBoolean(KEY_FULL_VERSION, false);
    }

    public boolean isFullVersion() {
        return myFullVersion;
    }

    public boolean isFreeVersion() {
        return !myFullVersion;
    }

    public void setFullVersion(boolean value) {
        myFullVersion = value;
        // apply() writes in the background; the field is already updated, so isFullVersion()
        // reflects the change at once.
        getPrefs().edit().putBoolean(KEY_FULL_VERSION, value).apply();
    }

    private static SharedPreferences getPrefs() {
        return Host.getInstance().getSharedPreferences("hostState", Context.MODE_PRIVATE);
    }
}
