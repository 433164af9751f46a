package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.Strings;

/**
 * Shown when both editions are installed: the full version makes the free one needless, so the
 * user is offered to remove the free edition.
 */
public class UpgradePrompt {
	public static void show(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Weather")
				.setMessage(Strings.get("The full version is installed.") + "\n" + Strings.get("Remove the free version?"))
				.setPositiveButton(Strings.get("Remove"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system uninstall confirmation for the free edition's package;
						// the user confirms there.
						activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:yo.app.free")));
					}
				})
				.setNegativeButton(Strings.get("Cancel"), null)
				.show();
	}
}
