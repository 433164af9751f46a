/*
 * Restores purchases through Batch Unlock and shows whether the full version was granted. On
 * Android M and above, restore runs only if GET_ACCOUNTS has been granted; otherwise a negative
 * result is shown at once and Batch is not called. The listener sets the full-version flag when a
 * restored feature reference equals 'UNLIMITED'.
 */
package yo.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.batch.android.Batch;
import com.batch.android.BatchRestoreListener;
import com.batch.android.FailReason;
import com.batch.android.Feature;

import java.util.List;

import yo.host.Host;

/**
 * Restores purchases via Batch restore listener
 */
public class RestorePurchases {

    private MainFragment host;

    public RestorePurchases(MainFragment host) {
        this.host = host;
    }

    public void restorePurchases() {
        // Below Android M the runtime check is skipped. This method requests no permission; the
        // check only chooses between restoring and showing 'No privileges available'.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && host.getMainActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            rs.lib.Log.debug("No permission for GET_ACCOUNTS granted");
            showResult(false);
        }
        else {
            Batch.Unlock.restore(restoreListener);
        }
    }

    private BatchRestoreListener restoreListener = new BatchRestoreListener() {
        @Override
        public void onRestoreSucceed(List<Feature> features) {
            rs.lib.Log.debug("BatchRestoreListener.onRestoreSucceed()");
            boolean isAvailable = false;
            // An empty list skips the loop and gives a negative result; in a non-empty list any
            // 'UNLIMITED' reference makes the result true.
            if(!features.isEmpty()) {
                for(Feature f : features) {
                    String featureRef = f.getReference();
                    rs.lib.Log.debug("featureRef=" + featureRef + ", value=" + f.getValue());
                    isAvailable = isAvailable || "UNLIMITED".equals(featureRef);
                }
            }
            else {
                rs.lib.Log.debug("Features are empty");
            }
            if(isAvailable) {
                Host.getInstance().getHostModel().getHostState().setFullVersion(true);
            }
            showResult(isAvailable);
        }

        @Override
        public void onRestoreFailed(FailReason reason) {
            rs.lib.Log.debug("onRestoreFailed()");
            // A failure shows the same 'No privileges available' message as a restore that finds
            // no matching feature.
            showResult(false);
        }
    };

    private void showResult(boolean isAvailable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        String message;
        if(isAvailable) {
            message = rs.lib.locale.Strings.get("Full Version privilege granted.") + "\n" + rs.lib.locale.Strings.get("Advertising removed, no limitations.");
        }
        else {
            message = rs.lib.locale.Strings.get("No privileges available");
        }
        builder.setMessage(message);
        builder.setTitle("YoWindow");
        AlertDialog dialog = builder.create();
        // The host's system UI is refreshed once the result dialog is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                host.updateSystemUi();
            }
        });
        dialog.show();
    }
}
