package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.Strings;

import yo.host.model.HostModel;

/**
 * Offers the full version: its store page.
 */
public class UpgradePrompt {
	public static void show(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(Strings.get("Get Full Version"))
				.setPositiveButton(Strings.get("OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HostModel.getStoreUrl())));
					}
				})
				.setNegativeButton(Strings.get("Cancel"), null).show();
	}
}
