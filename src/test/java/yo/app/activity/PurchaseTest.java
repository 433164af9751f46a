/*
 * Checks the full-version unlock and the mail features reached from MainFragment. Each test starts
 * MainActivity, runs it 2000 ms and keeps its MainFragment. Unlock answers come from
 * Batch.Unlock's test hooks, which either grant an offer for the next redeem or deliver an offer
 * directly; tearDown clears the grant before destroying the activity. The tests check the edition
 * in three places: the host state read through state(), the SettingsActivity text found by
 * settingsShow, and the forecast notification setting.
 */
package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.batch.android.Batch;
import com.batch.android.Feature;
import com.batch.android.Offer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import rs.lib.json.JsonUtil;

import yo.app.AppLauncher;
import yo.app.R;
import yo.host.Host;
import yo.host.model.HostState;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;
import yo.host.ui.options.SettingsActivity;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;

/**
 * Full version and mail jobs on the main screen; the billing stand-in answers unpaid unless a test grants.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseTest {
	private StubServer myServer;
	private ActivityController<MainActivity> myController;
	private MainFragment myFragment;

	@Before
	public void setUp() throws Exception {
		myServer = AppLauncher.startServer("gn:2643743");
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		AppLauncher.runFor(2000);
		myFragment = (MainFragment) myController.get().getFragment();
	}

	@After
	public void tearDown() throws Exception {
		// Cleared first so a grant from one test cannot answer another test's redeem.
		Batch.Unlock.grantForTest(null);
		myController.pause().stop().destroy();
		// the settings are saved on destroy: the save ends before the next test
		AppLauncher.runFor(500);
		myServer.stop();
		YoServer.geti().setServerUrl(null);
	}

	private HostState state() {
		// Read on each call so it reflects the state after the latest unlock.
		return Host.getInstance().getHostModel().getHostState();
	}

	/**
	 * Opens the code dialog, types the code, presses OK and after 100 ms returns the message of
	 * the latest dialog, the answer to the code.
	 */
	private String redeem(String code) throws Exception {
		myFragment.openPickerDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.runFor(100);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private boolean settingsShow(String text) {
		// A fresh SettingsActivity is built on each call, so its text reflects the current
		// edition.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		return hasText(settings.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search of the view tree that stops at the first TextView whose text equals the
	 * given string; contentEquals compares characters, so styled text still matches.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
		if (!(view instanceof ViewGroup)) return false;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	@Test
	public void redeemedCodeIsRefusedAndTheAppStaysFree() throws Exception {
		// A code padded with spaces and a newline gets the refusal when nothing is granted.
		assertEquals("Unexpected code", redeem(" YO-CODE \n"));
		assertTrue(state().isFreeVersion());
		assertTrue(settingsShow("Get Full Version"));
		// Forecast notifications stay off in the free edition.
		assertFalse(NotificationSettings.isForecastEnabled());
	}

	@Test
	public void grantedUnlimitedOpensTheGates() throws Exception {
		// The next redeem is answered with an offer whose only feature is UNLIMITED with value 1.
		Batch.Unlock.grantForTest(new Offer(Collections.<String, String>emptyMap(), new Feature("UNLIMITED", "1")));
		assertEquals("Full Version privilege granted.\nAdvertising removed, no limitations.", redeem("YO-CODE"));
		assertTrue(state().isFullVersion());
		assertFalse(settingsShow("Get Full Version"));
		// The full edition turns forecast notifications on.
		assertTrue(NotificationSettings.isForecastEnabled());
	}

	@Test
	public void offerWithUnlimitedAmongItsFeaturesGivesTheFullVersion() throws Exception {
		// Delivered with no redeem; UNLIMITED among other features is enough.
		Batch.Unlock.deliverOfferForTest(new Offer(Collections.singletonMap("reward_message", "Thanks!"),
				new Feature("UNLIMITED", "1"), new Feature("THEME", "winter")));
		assertTrue(state().isFullVersion());
		// The reward message comes first, then the grant line, ending with a newline.
		assertEquals("Thanks!\nFull Version privilege granted.\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void refusedAccountsPermissionSaysSoAndDoesNotAskAgain() throws Exception {
		// Without the permission, requestAccounts asks for GET_ACCOUNTS first.
		myFragment.requestAccounts();
		ShadowActivity shadow = shadowOf(myController.get());
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
		myController.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		// The same request object is still the last one, so the denial did not trigger a new
		// request.
		assertSame(request, shadow.getLastRequestedPermission());
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No privileges available", shadowOf(refused).getMessage().toString());

		// with the permission the stand-in is asked, and it has nothing to restore
		shadowOf(myController.get().getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// With the permission already granted no new request is made; the app asks for privileges
		// to restore right away.
		myFragment.requestAccounts();
		assertSame(request, shadow.getLastRequestedPermission());
		// A new dialog appears, with the same message as the refusal.
		assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("No privileges available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(state().isFreeVersion());
	}

	@Test
	public void detailedReportMailsDeviceAndSettings() throws Exception {
		myFragment.sendDetailedReport();
		// With no app resolving mailto, the report is not sent and a toast says why.
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());

		shadowOf(myController.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
				ShadowResolveInfo.newResolveInfo("Mail", "mail.app", "mail.app.Compose"));
		myFragment.sendDetailedReport();
		Intent chooser = shadowOf(myController.get()).getNextStartedActivity();
		Intent mailIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject carries the device manufacturer and model after "u ".
		assertTrue(mailIntent.getStringExtra(Intent.EXTRA_SUBJECT).contains("u " + Build.MANUFACTURER + "," + Build.MODEL));
		// The body includes the current options as formatted JSON.
		assertTrue(mailIntent.getStringExtra(Intent.EXTRA_TEXT).contains(JsonUtil.formatJson(Options.getInstance().getJson())));
	}

	@Test
	public void settingsGetFullVersionOpensTheStorePage() throws Exception {
		// Request code 4 with result code 1 is the result this test treats as the settings
		// screen's Get Full Version choice; it has no data intent.
		myFragment.onActivityResult(4, 1, null);
		AppLauncher.runFor(100);
		Intent intent = shadowOf(myController.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store page is for the yo.app package, the full edition, not this free one.
		assertEquals("https://play.google.com/store/apps/details?id=yo.app", intent.getDataString());
	}
}
