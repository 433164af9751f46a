/*
 * Hosts the steps of making a photo landscape as fragments swapped in one container, and holds the
 * state they share through the getters: the EraserState built from the parsed intent, the caller's
 * PhotoData and the panel. onCreate reads the caller's extras, parses the intent and loads the
 * photo in an AsyncTask; only after a successful load does the crop step appear. Steps move on
 * through navigate and end in complete, which saves with a SaveLandscapeTask and finishes with the
 * result. A failure to parse or load shows a toast and finishes cancelled.
 */
package yo.lib.skyeraser.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import rs.lib.locale.Strings;

import yo.lib.R;
import yo.lib.skyeraser.core.EraserState;
import yo.lib.skyeraser.core.NotEnoughMemoryException;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.skyeraser.debug.DebugLog;
import yo.lib.skyeraser.ui.erase.CropFragment;
import yo.lib.skyeraser.ui.erase.EraseFragment;
import yo.lib.skyeraser.ui.erase.HorizonFragment;
import yo.lib.skyeraser.ui.erase.PhotoEraserFragment;
import yo.lib.skyeraser.ui.erase.SkyEraserBaseFragment;
import yo.lib.skyeraser.ui.erase.SkyEraserPanel;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Makes a photo landscape: a new photo (ACTION_OPEN_NEW_PHOTO with the photo Uri) goes through
 * crop, the erase choice, the colour erase and the horizon; a saved landscape (createIntent) is
 * reopened for cropping. The result is RESULT_OK with the .yla file's Uri, param_landscape_updated
 * and extra_params.
 */
public class SkyEraserActivity extends AppCompatActivity implements SkyEraserBaseFragment.Navigator {
	private static final String ACTION_EDIT_LANDSCAPE = "yo.skyeraser.activity.ACTION_EDIT_LANDSCAPE";
	private static final String LOG_TAG = "SkyEraserActivity";
	/**
	 * Id of the Skip menu item, added only while the current step allows skipping.
	 */
	private static final int SKIP_ITEM_ID = 1;

	private EraserState eraserState;
	/**
	 * Filled once in onCreate from the intent extras and read by the steps through getPhotoData.
	 */
	private final PhotoData photoData = new PhotoData();
	private SkyEraserPanel panel;
	private ProgressView progressView;

	public static Intent createIntent(Context context, String landscapeId) {
		Intent intent = new Intent(context, SkyEraserActivity.class);
		intent.setAction(ACTION_EDIT_LANDSCAPE);
		intent.setData(Uri.parse(landscapeId));
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sky_eraser_activity);
		panel = new SkyEraserPanel(findViewById(R.id.panel));
		progressView = (ProgressView) findViewById(R.id.progress);

		Intent intent = getIntent();
		Bundle params = intent.getBundleExtra("extra_params");
		// A missing bundle becomes an empty one, so complete always has extra_params to send back.
		photoData.params = params != null ? params : new Bundle();
		photoData.removeSource = intent.getBooleanExtra("param_remove_source", false);
		photoData.logEvents = intent.getBooleanExtra("discovery", false);

		PhotoIO.PickResult pick = new PhotoIO(this).parseIntent(intent);
		// fail finishes the activity; returning here leaves eraserState unset and no photo is
		// loaded.
		if (!pick.isValid()) {
			fail(Strings.get("Error"));
			return;
		}
		// A picture gets a mask made here; a landscape archive is edited with its own mask.
		eraserState = new EraserState(pick.getLandscape(), pick.isMaskEnabled() ? pick.uri : null);
		loadPhoto();
	}

	private void loadPhoto() {
		progressView.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, Throwable>() {
			@Override
			protected Throwable doInBackground(Void... voids) {
				try {
					new PhotoIO(SkyEraserActivity.this).loadPhotoData(eraserState);
					return null;
				}
				catch (Throwable t) {
					return t;
				}
			}

			@Override
			protected void onPostExecute(Throwable error) {
				progressView.setVisibility(View.GONE);
				if (error == null) {
					// The crop step comes only now because CropFragment reads the loaded bitmap
					// from the eraser state when it builds its view.
					navigate(STEP_CROP);
					return;
				}
				DebugLog.error(LOG_TAG, "loadPhoto: %s", error);
				// Both the library's exception and the VM's error lead to the memory message;
				// anything else gives the plain error.
				boolean memory = error instanceof NotEnoughMemoryException || error instanceof OutOfMemoryError;
				fail(Strings.get(memory ? "Not enough memory" : "Error"));
			}
		}.execute();
	}

	private void fail(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void navigate(int step) {
		Fragment fragment;
		switch (step) {
			case STEP_CROP:
				fragment = new CropFragment();
				break;
			case STEP_ERASE_CHOICE:
				fragment = new PhotoEraserFragment();
				break;
			case STEP_ERASE:
				fragment = new EraseFragment();
				break;
			// Any step value not matched above shows the horizon step.
			default:
				fragment = new HorizonFragment();
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment);
		// The crop step is the first screen and stays off the back stack, so Back there leaves the
		// activity; each later step is stacked, so Back returns to the step before it.
		if (step != STEP_CROP) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
		// Runs the replace at once, so getCurrentStep, used by the menu rebuilt next, already
		// finds the new fragment.
		getSupportFragmentManager().executePendingTransactions();
		supportInvalidateOptionsMenu();
	}

	private SkyEraserBaseFragment getCurrentStep() {
		return (SkyEraserBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SkyEraserBaseFragment step = getCurrentStep();
		// Before the first navigate there is no fragment in the container, so step may be null.
		if (step != null && step.allowsSkip()) {
			menu.add(Menu.NONE, SKIP_ITEM_ID, Menu.NONE, Strings.get("Skip"));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SKIP_ITEM_ID) {
			// The item exists only when onCreateOptionsMenu found a step that allows skipping, so
			// getCurrentStep is non-null here.
			getCurrentStep().skip();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back may bring a different step to the front, so the menu is rebuilt to add or drop
		// Skip.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Saves the landscape (when updated) and finishes with its Uri.
	 */
	public void complete(boolean updated) {
		// Nothing changed: finish cancelled without saving anything.
		if (!updated) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		final LandscapeInfo info = eraserState.landscapeInfo;
		PhotoIO photoIO = new PhotoIO(this);
		// A new landscape takes its name from the source photo, made unique by PhotoIO with
		// counting from 1.
		if (info.getName() == null) {
			info.setName(photoIO.getUniqueLandscapeName(getSourceName(), 1));
		}
		progressView.setVisibility(View.VISIBLE);
		SaveLandscapeTask task = new SaveLandscapeTask(this, eraserState, new PhotoIO.Callback() {
			@Override
			public void call() {
				progressView.setVisibility(View.GONE);
				String path = info.getLocalPath();
				// An empty or missing local path after the save counts as failure, and the caller
				// gets RESULT_CANCELED.
				if (path == null || path.isEmpty()) {
					setResult(RESULT_CANCELED);
				}
				else {
					// The landscape is put into the collection before its id goes back to the
					// caller.
					LandscapeInfoCollection.geti().put(info);
					Intent result = new Intent();
					result.setData(Uri.parse(info.getLandscapeId()));
					result.putExtra("param_landscape_updated", true);
					result.putExtra("extra_params", photoData.params);
					setResult(RESULT_OK, result);
				}
				finish();
			}
		});
		// The source photo is deleted only when the caller asked for it and the state has a source
		// Uri.
		task.setDeleteSource(photoData.removeSource && eraserState.hasSourceUri());
		// SaveLandscapeTask reads its params as String[]
		task.execute(new String[0]);
	}

	private String getSourceName() {
		Uri uri = eraserState.sourcePhotoUri;
		String name = uri.getLastPathSegment();
		// File Uris use the last path segment; content Uris ask PhotoIO for a display name, with
		// "landscape" passed as the fallback.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			name = PhotoIO.getDisplayName(this, uri, "landscape");
		}
		int dot = name.lastIndexOf('.');
		// Strips the extension: "IMG_1.jpg" gives "IMG_1", while ".jpg" stays whole because a dot
		// at index 0 is not cut.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public EraserState getEraserState() {
		return eraserState;
	}

	public PhotoData getPhotoData() {
		return photoData;
	}

	public SkyEraserPanel getPanel() {
		return panel;
	}

	/**
	 * What the caller passed: the eraser params bundle (returned as extra_params), whether to delete
	 * the source photo once saved, and whether analytics events are logged (discovery).
	 */
	public static class PhotoData {
		public Bundle params;
		public boolean removeSource;
		public boolean logEvents;
	}
}
