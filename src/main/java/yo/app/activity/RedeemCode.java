/*
 * Lets the user type a privilege code, sends it to Batch Unlock and reports the outcome in a
 * second dialog. The OK button trims the text and passes it to redeemCode, and Batch answers
 * through redeemListener. That listener grants the full version when the offer carries an
 * 'UNLIMITED' feature. Both dialogs refresh the host's system UI when dismissed.
 */
package yo.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.FailReason;
import com.batch.android.Feature;
import com.batch.android.Offer;

import yo.app.R;
import yo.host.Host;

/**
 * Redeeming privileges code
 */
public class RedeemCode {
    private MainFragment host;

    public RedeemCode (MainFragment host) {
        this.host = host;
    }

    /**
     * The layout is inflated with no parent because the AlertDialog attaches it; the lint
     * suppression covers that null parent. Cancel has no listener and only closes the dialog.
     */
    @SuppressLint("InflateParams")
    public void showRedeemDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        LayoutInflater inflater = LayoutInflater.from(host.getActivity());
        View dialogView = inflater.inflate(R.layout.redeem_code_layout, null);
        builder.setView(dialogView);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
        editText.setText("");
        builder.setPositiveButton(
            rs.lib.locale.Strings.get("OK"),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leading and trailing spaces are removed; an empty code is still sent to
                    // Batch.
                    String code = editText.getText().toString().trim();
                    redeemCode(code);
                }
            }
        );
        builder.setNegativeButton(rs.lib.locale.Strings.get("Cancel"), null);
        AlertDialog dialog = builder.create();
        dialog.setTitle(rs.lib.locale.Strings.get("Redeem code"));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                host.updateSystemUi();
            }
        });
        dialog.show();
    }

    private void redeemCode(String code) {
        rs.lib.Log.debug("asyncRedeemCode(), code: \"" + code + "\"");
        Batch.Unlock.redeemCode(code, redeemListener);
    }

    private BatchCodeListener redeemListener = new BatchCodeListener() {
        @Override
        public void onRedeemCodeSuccess(String code, Offer offer) {
            rs.lib.Log.debug("onRedeemCodeSuccess(), code=" + code);
            boolean isAvailable = false;
            // Every feature is logged. isAvailable turns true once any reference equals
            // 'UNLIMITED' and then stays true, so features 'NO_ADS' then 'UNLIMITED' give true.
            for(Feature f : offer.getFeatures()) {
                String featureRef = f.getReference();
                rs.lib.Log.debug("featureRef=" + featureRef + ", value=" + f.getValue());
                isAvailable = isAvailable || "UNLIMITED".equals(featureRef);
            }
            if(isAvailable) {
                Host.getInstance().getHostModel().getHostState().setFullVersion(true);
            }
            showResult(isAvailable);
        }

        @Override
        public void onRedeemCodeFailed(String code, FailReason reason, com.batch.android.CodeErrorInfo failData) {
            rs.lib.Log.debug("onRedeemCodeFailed(), code=" + code + ", reason=" + reason);
            // Every failure reason shows the same 'Unexpected code' message.
            showResult(false);
        }
    };

    private void showResult(boolean isAvailable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        String message;
        if (isAvailable) {
            message = rs.lib.locale.Strings.get("Full Version privilege granted.") + "\n" + rs.lib.locale.Strings.get("Advertising removed, no limitations.");
        }
        else {
            message = rs.lib.locale.Strings.get("Unexpected code");
        }
        builder.setMessage(message);
        builder.setTitle("YoWindow");
        AlertDialog dialog = builder.create();
        // The host's system UI is refreshed after the result dialog closes, as it is after the
        // input dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                host.updateSystemUi();
            }
        });
        dialog.show();
    }
}
