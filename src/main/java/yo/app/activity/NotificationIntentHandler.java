/*
 * Turns the launch intent from a notification into an in-app action. It logs the notification id
 * to the analytics tracker and compares the intent's versionCode extra with the installed
 * package's version. It then either shows an update dialog or opens a landscape offer, the sky
 * eraser guide or the egg hunt welcome step through the fragment's guide controller. handleIntent
 * must run before detach, because it dereferences the fragment that detach clears.
 */
package yo.app.activity;

import rs.lib.AppHost;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Log2;
import rs.lib.util.ExceptionUtil;
import yo.app.activity.guide.EggHuntWelcomeStep;
import yo.app.activity.guide.GuideController;
import yo.app.activity.guide.SkyEraserGuide;
import yo.host.Host;

public class NotificationIntentHandler {
	private static String photoLandscapeId = "photoLandscape";
	private static String easterEggHuntId = "easterEggHunt";
	private MainFragment fragment;

	public NotificationIntentHandler(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void detach() {
		fragment = null;
	}

	public void handleIntent(Intent intent) {
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String id = intent.getStringExtra("id");

		Tracker tracker = AppHost.getInstance().tracker;

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("notifications")
				.setAction("id=" + id)
				.build());

		// -1 means no usable target version. A missing or non-numeric extra makes parseInt throw,
		// so the value stays -1 and the version check is skipped.
		int versionCode = -1;
		try {
			String versionCodeString = intent.getStringExtra("versionCode");
			versionCode = Integer.parseInt(versionCodeString);
		}
		catch (NumberFormatException e) {
			Log2.error(e);
		}
		// The notification targets a newer app version than the installed one
		boolean updateRequired = false;
		if (versionCode != -1) {
			try {
				Activity activity = fragment.getActivity();
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				// For example, installed 100 with extra 105 requires an update, while extra 100 or
				// lower goes on to the content.
				if (packageInfo.versionCode < versionCode) {
					updateRequired = true;
				}
			}
			catch (PackageManager.NameNotFoundException exception) {
				Log2.error(exception);
			}
		}

		GuideController guideController = fragment.getGuideController();

		if (updateRequired) {
			guideController.showUpdateDialog(title);
		}
		else {
			String landscapeId = intent.getStringExtra("landscape");
			// A landscape extra takes precedence, so the id branch runs only when no landscape is
			// given.
			if (landscapeId != null) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("notifications")
						.setAction("openLandscapeOffer, landscape=" + landscapeId)
						.build());
				// This one landscape id opens the fragment's built-in promo offer instead of the
				// generic open dialog.
				if (ExceptionUtil.equal(landscapeId, "com.yowindow.americana")) {
					guideController.openLandscapeOffer(MainFragment.americanaPromo, null);
				} else {
					guideController.showOpenLandscapeDialog(title, message, landscapeId);
				}
			}
			else if (id != null) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("notifications")
						.setAction("id=" + id)
						.build());
				if (ExceptionUtil.equal(id, photoLandscapeId)) {
					// The guide starts only above API level 15. On older devices this notification
					// opens nothing.
					if (Build.VERSION.SDK_INT > 15) {
						SkyEraserGuide skyEraserGuide = new SkyEraserGuide(guideController);
						skyEraserGuide.fromNotification = true;
						skyEraserGuide.start();
					}
				} else if (ExceptionUtil.equal(id, easterEggHuntId)) {
					EggHuntWelcomeStep step = new EggHuntWelcomeStep(guideController);
					step.fromNotification = true;
					step.start();
				}
			}
		}
	}
}
