/*
 * Shows a grid of landscapes to pick from, plus buttons to pick a device photo, take a camera
 * picture or browse stored landscapes, and returns the chosen landscape id to the caller as an
 * activity result. onCreate reads the launch extras and builds the item list: a default entry for
 * the resolved location, then one entry per requested id. It posts the adapter and photo-card
 * setup so the grid's measured width is available. Photo and landscape browsing first pass through
 * PermissionRequest; onActivityResult routes request codes 1, 2, 3 and 8 to the landscape, camera,
 * photo and sky-eraser handlers, most of which end in finishWithResult. discoveryMode drives
 * analytics events and a hint popup with highlighted buttons, and it is cleared once a camera or
 * photo result succeeds.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rs.lib.AppHost;
import rs.lib.LibFlags;
import rs.lib.Log2;
import rs.lib.locale.Strings;
import rs.lib.util.ExceptionUtil;

import yo.app.R;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.SkyEraserParams;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.ui.highlight.ViewHighlighter;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class LandscapeOrganizerActivity extends AppCompatActivity implements View.OnClickListener {
   private boolean refreshing = false;
    private SwipeRefreshLayout swipeRefresh;
    private boolean openEnabled = false;
    /**
     * When non-null, onCreate puts a "Default" entry for this location first in the grid.
     */
    private String resolvedLocationId;
    private ArrayList<LandscapeItem> items;
    private GridView grid;
    private PhotoLandscapeCardController picker;
    private LocationInfo location;
    /**
     * Last successful gallery result; it is kept across instance-state saves under lastResultKey.
     */
    private Intent lastResultIntent;
    private String lastResultKey = "extra_last_result";
    /**
     * Output target handed to the camera app; it is saved in instance state so it survives
     * recreation while the camera is in front.
     */
    private Uri cameraImageUri;
    private GalleryHelper galleryHelper;
    private LandscapeGridAdapter landscapeAdapter;
    private View deviceGalleryButton;
    private boolean editEnabled;
    private PopupWindow hintPopup;
    private boolean cameraEnabled = true;
    private boolean discoveryMode;
    /**
     * The request waiting for onRequestPermissionsResult; it is matched there by request code and
     * cleared when handled.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Reported to the caller in every result; set when a landscape result or the sky eraser
     * reports an update.
     */
    private boolean landscapeModified;
    private ViewHighlighter galleryHighlight;
    private ViewHighlighter cameraHighlight;
    private View rootLayout;
	/**
	 * Read from the launch intent; consumed on the first resume.
	 */
	private boolean openGalleryOnResume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ArrayList<String> ids = getIntent().getStringArrayListExtra("ids");
		final String selectedId = getIntent().getStringExtra("selectedLandscapeId");
		resolvedLocationId = getIntent().getStringExtra("resolvedLocationId");
		// Defaults to true and controls whether the device gallery button is shown.
		openEnabled = getIntent().getBooleanExtra("openEnabled", true);
		editEnabled = getIntent().getBooleanExtra("extra_edit_enabled", false);
		discoveryMode = getIntent().getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false);
		if (discoveryMode) {
			AppHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_create", new Bundle());
		}
		cameraEnabled = getIntent().getBooleanExtra("extra_open_camera_enabled", true);
		setContentView(R.layout.landscape_organizer_layout);
		if (LibFlags.portraitOnly) {
			// USER_PORTRAIT exists only from API 18, so older devices fall back to fixed portrait.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			}
		}
		rootLayout = findViewById(R.id.landscape_organizer_layout);
		openGalleryOnResume = getIntent().getBooleanExtra("extra_open_gallery", false);

		
		if (LibFlags.portraitOnly) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		setTitle(Strings.get("Landscapes"));
		galleryHelper = new GalleryHelper(this);

		final Button editButton = (Button) findViewById(R.id.edit);
		editButton.setVisibility(editEnabled ? View.VISIBLE : View.GONE);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LandscapeOrganizerActivity.this.editCurrentLandscape();
			}
		});

		editButton.setText(Strings.get("Edit Landscape"));
		ArrayList<LandscapeItem> items = new ArrayList<>();
		deviceGalleryButton = findViewById(R.id.device_gallery);
		deviceGalleryButton.setOnClickListener(this);
		deviceGalleryButton.setVisibility(openEnabled ? View.VISIBLE : View.GONE);
		View cameraButton = findViewById(R.id.camera);

		cameraButton.setOnClickListener(this);
		cameraButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);

		findViewById(R.id.landscape_gallery).setOnClickListener(this);

		// The default item uses the location's landscape id, falling back to the village landscape
		// when the location has none. Its label becomes "Default (Name)" when the info is found,
		// or plain "Default" otherwise. Both id fields hold the resolved id and the item is
		// flagged default.
		if (resolvedLocationId != null) {
			location = LocationInfoCollection.geti().get(resolvedLocationId);
			
			String landscapeId = location.getLandscapeId();
			if (landscapeId == null) landscapeId = LandscapeInfoCollection.geti().findById("com.yowindow.village").getLandscapeId();
			
			ExceptionUtil.requireNotNull(landscapeId, "landscapeId can NOT be null");
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			
			String label = Strings.get("Default");
			if (landscapeInfo != null) label += " (" + Strings.get(landscapeInfo.getName()) + ")"; 
			
			items.add(new LandscapeItem(label, landscapeId, landscapeId, true));
		}

		if (selectedId != null && selectedId.startsWith("file://")) {
			galleryHelper.setSourceUri(selectedId);
		}

		// Each requested id is resolved through findById; the item keeps the requested id, but its
		// landscapeId comes from the info and may differ from it.
		if (ids != null) {
			for (String id : ids) {
				LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().findById(id);
				String label = Strings.get(landscapeInfo.getName());
				items.add(new LandscapeItem(label, id, landscapeInfo.getLandscapeId()));
			}
		}

		
		this.items = items;
		grid = (GridView) findViewById(R.id.grid);
		// Posted so it runs after layout, when the grid has a width. Each item gets half of it;
		// for example, a 720 px grid gives 360 px items in two columns.
		grid.post(new Runnable() {
            @Override
            public void run() {
				LandscapeOrganizerActivity.this.grid.setEmptyView(LandscapeOrganizerActivity.this.findViewById(R.id.emptyResults));

				LandscapeOrganizerActivity.this.landscapeAdapter = new LandscapeGridAdapter(LandscapeOrganizerActivity.this, LandscapeOrganizerActivity.this.items);
				int itemWidth = LandscapeOrganizerActivity.this.grid.getWidth() / 2;
				LandscapeOrganizerActivity.this.landscapeAdapter.setItemWidth(itemWidth);
				LandscapeOrganizerActivity.this.grid.setAdapter(LandscapeOrganizerActivity.this.landscapeAdapter);
				LandscapeOrganizerActivity.this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Picking the default item returns a null id, which indicates the
						// location's default rather than a specific landscape.
						LandscapeItem item = (LandscapeItem) LandscapeOrganizerActivity.this.landscapeAdapter.getItem(position);
						String url = item.landscapeId;
						if (item.isDefault) {
							url = null;
						}
						// unlit
						view.setActivated(false);

						view.setPressed(false);
						LandscapeOrganizerActivity.this.finishWithLandscape(url);
                    }
                });

				LandscapeOrganizerActivity.this.grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

				// indexOfLandscape yields -1 when the selection is not in the list.
				LandscapeOrganizerActivity.this.landscapeAdapter.setSelectedPosition(LandscapeOrganizerActivity.this.indexOfLandscape(selectedId));

				LandscapeOrganizerActivity.this.picker = new PhotoLandscapeCardController();
				LandscapeOrganizerActivity.this.picker.setSelectionListener(new PhotoLandscapeCardController.SelectionListener() {

                    @Override
                    public void onSelected(String value) {
						LandscapeOrganizerActivity.this.finishWithLandscape(value);
					}
				});

				// Photo cards are square at the adapter's item height; in landscape orientation
				// they are overridden to 126 dp on each side.
				LandscapeOrganizerActivity.this.picker.setCardSize(LandscapeOrganizerActivity.this.landscapeAdapter.getItemHeight(), LandscapeOrganizerActivity.this.landscapeAdapter.getItemHeight());
				if (LandscapeOrganizerActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					int size = LayoutUtils.convertDipToPixels(LandscapeOrganizerActivity.this, 126);
					LandscapeOrganizerActivity.this.picker.setCardSize(size, size);
				}
				LandscapeOrganizerActivity.this.picker.setSelectedUrl(selectedId);
				LandscapeOrganizerActivity.this.picker.attach(LandscapeOrganizerActivity.this);

				// The refresh indicator is stopped when the photo cards finish loading.
				LandscapeOrganizerActivity.this.picker.setLoadStateListener(new PhotoLandscapeCardController.LoadStateListener() {
                    @Override
                    public void onLoadStarted() {
					}

                    @Override
                    public void onLoadFinished() {
						LandscapeOrganizerActivity.this.stopRefresh();
					}
				});
			}
		});
	}

	/**
	 * Does nothing when no SwipeRefreshLayout is attached.
	 */
	private void stopRefresh() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
			refreshing = false;
		}
	}

	/**
	 * Returns the first matching index. A null selectedId matches the default item; otherwise
	 * landscapeId is compared case-insensitively. For example, items [Default, X] with selectedId
	 * null gives 0, "x" gives 1 and "y" gives -1.
	 */
	private int indexOfLandscape(String selectedId) {
		for (int i = 0; i < items.size(); i++) {
			LandscapeItem item = items.get(i);

			if (item.isDefault && selectedId == null) {
				return i;
			}
			if (item.landscapeId.equalsIgnoreCase(selectedId)) {
				return i;
			}
		}
		return -1;
	}

	@SuppressLint({"NewApi"})
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Below Honeycomb it returns null, leaving view creation to the normal inflater.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.onCreateView(parent, name, context, attrs);
		}
		return null;
	}

	/**
	 * The result listener is detached before release so no callback reaches a destroyed activity;
	 * the picker's disposal is only scheduled. A showing hint is dismissed, which stops its
	 * highlighters.
	 */
	protected void onDestroy() {
		if (hintPopup != null) hintPopup.dismiss();
		if (galleryHelper != null) {
			galleryHelper.setResultListener(null);
			galleryHelper.release();
			galleryHelper = null;
		}
		if (picker != null) {
			picker.scheduleDispose();
			picker = null;
		}
		super.onDestroy();
	}

    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The up arrow behaves exactly like back, so a showing hint is dismissed first.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The first back press only closes a showing hint; a later one cancels with a null id.
	 */
	public void onBackPressed() {
		if (hintPopup != null) {
			hintPopup.dismiss();
			hintPopup = null;
		} else {
			finishWithResult(null, RESULT_CANCELED);
		}
	}

    public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

    @Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.camera:
				openCamera();
				break;
			case R.id.device_gallery:
				browseDevicePhotos();
				break;
			case R.id.landscape_gallery:
				browseLandscapes();
				break;
		}
	}

	private void openDevicePhoto() {
		galleryHelper.mode = 3;
		galleryHelper.openPhotos();
	}

	/**
	 * If no camera app resolves the intent, nothing happens and no message is shown.
	 */
	private void openCamera() {
		if (discoveryMode) {
			AppHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_camera", new Bundle());
		}
		Intent pictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		File photoFile;
		if (pictureIntent.resolveActivity(getPackageManager()) != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				photoFile = createCameraFile();
				if (photoFile == null) {
					Toast.makeText(this, Strings.get("Error"), Toast.LENGTH_SHORT).show();
					return;
				}
				this.cameraImageUri = FileProvider.getUriForFile(this, "yo.app.fileprovider", photoFile);
			} else {
				File storageDir = Environment.getExternalStoragePublicDirectory("Pictures");
				this.cameraImageUri = Uri.fromFile(new File(storageDir, newPhotoFileName() + ".jpg"));
			}

			if (this.cameraImageUri == null) {
				Toast.makeText(this, Strings.get("Error"), Toast.LENGTH_SHORT).show();
			} else {
				// "output" is the standard extra naming where the camera writes the full image;
				// the result comes back under request code 2.
				pictureIntent.putExtra("output", this.cameraImageUri);
				startActivityForResult(pictureIntent, 2);
			}
		}
	}

	/**
	 * The timestamp has one-second resolution, so two photos taken in the same second get the same
	 * name.
	 */
	private String newPhotoFileName() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return "camera_landscape_" + timeStamp;
	}

	private File createCameraFile() {
		return FileUtils.createFile(this, newPhotoFileName(), ".jpg");
	}

	/**
	 * Only acts when the launch extras carry a non-empty current landscape; the sky eraser result
	 * returns under request code 8.
	 */
	private void editCurrentLandscape() {
		Intent intent;
		String url = getIntent().getExtras().getString("extra_current_landscape", null);
		if (!TextUtils.isEmpty(url)) {
			intent = SkyEraserActivity.createIntent(this, url);
			startActivityForResult(intent, 8);
		}
	}

	private void finishWithLandscape(String landscapeId) {
		finishWithResult(landscapeId, RESULT_OK);
	}

	/**
	 * RESULT_OK and RESULT_CANCELED both carry the modified and discovery flags, so the caller
	 * sees them even on back.
	 */
	private void finishWithResult(String landscapeId, int result) {
		Intent intent = new Intent();
		intent.setClass(this, LandscapeOrganizerActivity.class);
		intent.putExtra("selectedLandscapeId", landscapeId);
		intent.putExtra("extra_landscape_modified", landscapeModified);
		intent.putExtra("extra_gallery_and_camera_buttons_discovery", discoveryMode);
		setResult(result, intent);
		finish();
	}

	/**
	 * An empty permissions array is ignored, and a result is forwarded only to the pending request
	 * with the same code.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissions != null && permissions.length != 0) {
			Log2.log("LandscapeOrganizerActivity", "onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
			if (this.pendingPermissionRequest != null && this.pendingPermissionRequest.requestCode == requestCode) {
				this.pendingPermissionRequest.onPermissionResult(permissions, grantResults);
			}
		}
	}

	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.lastResultIntent != null) {
			bundle.putParcelable(this.lastResultKey, this.lastResultIntent);
		}
		if (this.cameraImageUri != null) {
			bundle.putParcelable("extra_last_picture_uri", this.cameraImageUri);
		}
		bundle.putBoolean("extra_gallery_and_camera_buttons_discovery", this.discoveryMode);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(this.lastResultKey)) {
			this.lastResultIntent = savedInstanceState.getParcelable(this.lastResultKey);
		}
		if (savedInstanceState.containsKey("extra_last_picture_uri")) {
			this.cameraImageUri = savedInstanceState.getParcelable("extra_last_picture_uri");
		}
		// This runs after onCreate, so the saved flag overrides the value read from the launch
		// intent.
		this.discoveryMode = savedInstanceState.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log2.log("LandscapeOrganizerActivity", "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
		switch (requestCode) {
			case 1:
				onLandscapeResult(resultCode, data);
				break;
			case 2:
				onCameraResult(resultCode, data);
				break;
			case 3:
				onPhotoResult(resultCode, data);
				break;
			case 8:
				onSkyEraserResult(resultCode, data);
				break;
		}
	}

	/**
	 * Any non-OK result clears the stored intent. An image result is sent to the sky eraser, and
	 * any other result finishes with the path of the returned data as the landscape id.
	 */
	private void onLandscapeResult(int resultCode, Intent data) {
		lastResultIntent = null;
		if (resultCode == RESULT_OK) {
			lastResultIntent = data;
			boolean isImage = lastResultIntent.getBooleanExtra("extra_is_image", false);
			if (isImage) {
				openPhotoInSkyEraser(lastResultIntent.getData(), false, false);
			} else {
				boolean updated = data.getBooleanExtra("extra_current_landscape_updated", false);
				if (updated) {
					landscapeModified = true;
				}
				Uri uri = data.getData();
				String selectedId = uri.getPath();
				finishWithLandscape(selectedId);
			}
		}
	}

	/**
	 * Ordering matters: the sky eraser launch still sees discoveryMode before it is cleared. The
	 * Uri is cleared so a repeated result cannot reopen the same file.
	 */
	private void onCameraResult(int resultCode, Intent data) {
		if (discoveryMode) {
			AppHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_camera_result", new Bundle());
		}
		if (resultCode == RESULT_OK && cameraImageUri != null) {
			// The camera file is the app's own copy, so the sky eraser is told it may remove the
			// source.
			openPhotoInSkyEraser(cameraImageUri, true, true);
			cameraImageUri = null;
			discoveryMode = false;
		}
	}

	/**
	 * The last saved sky-eraser parameters are forwarded when any exist; the launch returns under
	 * request code 8 like the edit button.
	 */
	private void openPhotoInSkyEraser(Uri uri, boolean removeFile, boolean isCamera) {
		if (discoveryMode) {
			AppHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());
		}
		SkyEraserParams params = new SkyEraserParams();
		Bundle lastParams = params.load();
		Intent intent = new Intent(this, SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(uri);
		if (lastParams != null) {
			intent.putExtra("extra_params", lastParams);
		}
		intent.putExtra("param_remove_source", removeFile);
		intent.putExtra("discovery", discoveryMode);
		intent.putExtra("extra_is_camera_photo", isCamera);
		startActivityForResult(intent, 8);
	}

	/**
	 * Finishes only when the eraser reports an update; otherwise the organizer stays open. On
	 * update it counts the photo, sets the analytics property, persists the returned parameters
	 * for the next launch, and returns the result data's path.
	 */
	private void onSkyEraserResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			boolean updated = data.getBooleanExtra("param_landscape_updated", false);
			if (updated) {
				GeneralPrefs.incrementPhotoCount();

				AppHost.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");

				saveSkyEraserParams(data);
				String uri = data.getData().getPath();
				landscapeModified = true;
				finishWithLandscape(uri);
			}
		}
	}

	/**
	 * Parameters are saved only when the result carries an extra_params bundle.
	 */
	private void saveSkyEraserParams(Intent resultData) {
		SkyEraserParams params;
		if (resultData.getExtras() != null && resultData.hasExtra("extra_params")) {
			Bundle bundle = resultData.getBundleExtra("extra_params");
			params = new SkyEraserParams();
			params.save(bundle);
		}
	}

	/**
	 * As with the camera, the discovery flag is passed to the sky eraser before it is cleared.
	 */
	private void onPhotoResult(int resultCode, Intent data) {
		if (discoveryMode) {
			AppHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_photo_selected", new Bundle());
		}
		if (resultCode != RESULT_OK) {
			lastResultIntent = null;
		} else {
			lastResultIntent = data;
			openPhotoInSkyEraser(lastResultIntent.getData(), false, false);
			discoveryMode = false;
		}
	}

	@SuppressLint({"NewApi"})
	private void browseDevicePhotos() {
		if (discoveryMode) {
			AppHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
		}
		// Permission request code 2 is only matched in onRequestPermissionsResult and does not
		// overlap the activity-result codes.
		new PermissionRequest(this, 2, new Runnable() {
			public void run() {
				LandscapeOrganizerActivity.this.openDevicePhoto();
			}
		}, "android.permission.READ_EXTERNAL_STORAGE", Strings.get("A permission required to open files")).requestPermission();
	}

	@SuppressLint({"NewApi"})
	public void browseLandscapes() {
		if (discoveryMode) {
			AppHost.getInstance().firebaseAnalytics.logEvent("lo_discovery_browse_for_land", new Bundle());
		}
		// Uses permission request code 1 and the same storage permission as photo browsing.
		new PermissionRequest(this, 1, new Runnable() {
			public void run() {
				LandscapeOrganizerActivity.this.openLandscapeFromStorage();
			}
		}, "android.permission.READ_EXTERNAL_STORAGE", Strings.get("A permission required to open files")).requestPermission();
	}

	private void openLandscapeFromStorage() {
		galleryHelper.mode = 1;
		galleryHelper.openLandscapes();
	}

	// Runs the callback once the permission is granted, asking the user for it first if needed.
	private class PermissionRequest {
		public int requestCode;
		public Runnable onGranted;
		private final Activity activity;
		private final String permissionName;
		private final String rationaleMessage;

		public PermissionRequest(Activity activity, int requestCode, Runnable callback, String name, String rationale) {
			this.activity = activity;
			this.requestCode = requestCode;
			this.onGranted = callback;
			this.permissionName = name;
			this.rationaleMessage = rationale;
		}

		@SuppressLint("NewApi")
		public void requestPermission() {
			// Below API 23 permissions are granted at install, so the callback runs immediately;
			// the same happens when the permission is already held.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(this.permissionName) == PackageManager.PERMISSION_GRANTED) {
				this.onGranted.run();
				return;
			}
			// Registered before asking, because the answer arrives later through the activity's
			// onRequestPermissionsResult.
			pendingPermissionRequest = this;
			requestPermissions(new String[]{this.permissionName}, this.requestCode);
		}

		private void onPermissionResult(String[] permissions, int[] grantResults) {
			// Cleared first so a Retry from the dialog can register again. Only the first grant
			// result is checked.
			pendingPermissionRequest = null;
			boolean ok = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (!ok) {
				showPermissionDialog();
				return;
			}
			// After a grant, the landscape gallery button is shown or hidden according to the
			// gallery helper.
			updateGalleryVisibility();
			this.onGranted.run();
		}

		private void showPermissionDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			String title = Strings.get(Strings.get("Landscapes"));
			// Cancel only closes the dialog; Retry repeats the whole request, including the check
			// for an already-granted permission.
			builder.setMessage(Strings.get(this.rationaleMessage)).setCancelable(true).setTitle(title).setNegativeButton(Strings.get("Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setPositiveButton(Strings.get("Retry"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PermissionRequest.this.requestPermission();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Pairs with the start in onStart for the same view action.
	 */
	protected void onStop() {
		super.onStop();
		FirebaseUserActions.getInstance().end(appIndexAction());
	}

    protected void onResume() {
        super.onResume();
		// Layout changes of the highlight section retry the hint, so it can appear once the
		// buttons have their size.
		findViewById(R.id.highlight_section).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LandscapeOrganizerActivity.this.updateHighlight();
            }
        });
        // Posted so the highlight runs after the pending layout pass.
        grid.post(new Runnable() {
			@Override
			public void run() {
				updateHighlight();

				// Set from the launching intent: the photo browser opens on the first resume only.
				if (openGalleryOnResume) {
					openGalleryOnResume = false;
					browseDevicePhotos();
				}
			}
		});
    }

    /**
     * Shows the hint only in discovery mode and only when none is showing. Dismissal resets
     * hintPopup, so a later layout change can show it again.
     */
    private void updateHighlight() {
		if (!discoveryMode) {
			return;
		}
		if (this.hintPopup == null) {
			showHintPopup();
		}
	}

	/**
	 * Each highlighter is created and started only when absent, and the dismiss listener stops and
	 * clears both.
	 */
	private void showHintPopup() {
		if (this.galleryHighlight == null) {
			this.galleryHighlight = new ViewHighlighter(findViewById(R.id.device_gallery));
			this.galleryHighlight.start();
		}
		if (this.cameraHighlight == null) {
			this.cameraHighlight = new ViewHighlighter(findViewById(R.id.camera), true);
			this.cameraHighlight.start();
		}
		String message = Strings.get("Open a photo or take a picture");

		View contentView = LayoutInflater.from(this).inflate(R.layout.popup_hint, null);
		((TextView) contentView.findViewById(R.id.message)).setText(message);
		// The width is then widened from WRAP_CONTENT to twice the gallery button so the message
		// fits under both buttons.
		PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.PopupHintAnimation);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			popupWindow.setElevation(10.0f);
		}
		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
		// Together with the background drawable, outside touches dismiss the popup.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setWidth(findViewById(R.id.device_gallery).getWidth() * 2);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				if (LandscapeOrganizerActivity.this.galleryHighlight != null) {
					LandscapeOrganizerActivity.this.galleryHighlight.stop();
					LandscapeOrganizerActivity.this.galleryHighlight = null;
				}
				if (LandscapeOrganizerActivity.this.cameraHighlight != null) {
					LandscapeOrganizerActivity.this.cameraHighlight.stop();
					LandscapeOrganizerActivity.this.cameraHighlight = null;
				}
				LandscapeOrganizerActivity.this.hintPopup = null;
			}
		});

		int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		// Anchored below the buttons section, offset by the content margin both horizontally and
		// vertically.
		popupWindow.showAsDropDown(findViewById(R.id.buttons_section), margin, margin);
		this.hintPopup = popupWindow;
	}

	public Action appIndexAction() {
		return Actions.newView("LandscapeOrganizer", "http://[ENTER-YOUR-URL-HERE]");
	}

	public void onStart() {
		super.onStart();
		FirebaseUserActions.getInstance().start(appIndexAction());
	}

	private void updateGalleryVisibility() {
		findViewById(R.id.landscape_gallery).setVisibility(galleryHelper.isLandscapeEnabled() ? View.VISIBLE : View.GONE);
	}

	/**
	 * One grid entry; title is also its display text through toString.
	 */
	public static class LandscapeItem {
		public String title;
		public String id;
		public String landscapeId;
		/**
		 * Only the location's entry is flagged; the grid returns a null id for it.
		 */
		private boolean isDefault;

		public LandscapeItem(String title, String id, String landscapeId) {
			this.title = title;
			this.id = id;
			this.landscapeId = landscapeId;
		}

		public LandscapeItem(String title, String id, String landscapeId, boolean isDefault) {
			this(title, id, landscapeId);
			this.isDefault = isDefault;
		}

		public String toString() {
			return this.title;
		}

		/**
		 * True only when id is non-null and starts with the built-in prefix.
		 */
		public boolean isYoWindowLandscape() {
			return this.id != null && this.id.startsWith("com.yowindow");
		}
	}
}
