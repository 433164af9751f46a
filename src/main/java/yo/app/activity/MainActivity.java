package yo.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import rs.lib.event.EventDispatcher;

/**
 * The launcher activity (single top): hosts MainFragment and hands it new intents, focus, the
 * back key, coming to the front and the results of activities started on the activity.
 * stageEvents tells that the window changed and the stage should be refreshed.
 */
public class MainActivity extends AppCompatActivity {
	private static final String FRAGMENT_TAG = "main";
	public final EventDispatcher stageEvents = new EventDispatcher();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		// A fixed id lets the fragment manager find the container when it restores the fragment.
		content.setId(android.R.id.custom);
		setContentView(content);
		// On a restore the fragment manager brings the fragment back itself; adding it again would
		// make two.
		if (savedInstanceState == null) {
			// commitNow makes the fragment findable by tag before onCreate returns.
			getSupportFragmentManager().beginTransaction().add(android.R.id.custom, new MainFragment(), FRAGMENT_TAG).commitNow();
		}
	}

	public BaseFragment getFragment() {
		// Null until the fragment is added; the callbacks below assume it exists.
		return (BaseFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A single-top activity gets later launch intents here instead of a new instance.
		getFragment().onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getFragment().onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after the fragments have resumed, so the fragment is already active here.
		getFragment().markForeground();
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the back key first.
		if (!getFragment().handleBackPress()) super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Listeners refresh the stage for the new window.
		stageEvents.dispatch(null);
	}

	/**
	 * The support library puts a fragment's index in the upper 16 bits of its requests, so a zero
	 * upper half means a request made on the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of requests the fragment started come to the fragment through the super call;
		// those started on the activity (e.g. a Play services resolution) are handed over here.
		if ((requestCode & 0xffff0000) == 0) getFragment().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
