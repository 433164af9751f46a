package yo.lib.skyeraser.ui.erase;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import rs.lib.AppHost;
import rs.lib.locale.Strings;
import rs.lib.util.ExceptionUtil;

import yo.lib.R;
import yo.lib.skyeraser.core.EraserState;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Welcome step of the sky eraser: plays a looping tutorial video sized over the "before" photo and
 * offers to erase the sky or skip it and keep the photo as is.
 */
public class PhotoEraserFragment extends SkyEraserBaseFragment implements SurfaceHolder.Callback, View.OnClickListener {
	private MediaPlayer player;
	private ImageView beforeImage;
	private SurfaceView surfaceView;
	/**
	 * Set true in onStop and false again when a new surface starts playback; the worker reads it,
	 * and onStop sets it and releases the player, under the fragment's lock, so a video that is
	 * still loading does not start after the fragment stopped.
	 */
	private boolean stopped;

	/**
	 * Re-fits the video surface whenever the photo view is laid out again, so the video keeps
	 * matching the photo's drawn size.
	 */
	private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
								   int oldRight, int oldBottom) {
			updateVideoLayout();
		}
	};


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);
		if (getPhotoData().logEvents) {
			AppHost.getInstance().firebaseAnalytics.logEvent("dse_erase_choice", new Bundle());
		}
		Tracker tracker = AppHost.getInstance().tracker;
		tracker.setScreenName("SeEraseChoice");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		beforeImage = (ImageView)view.findViewById(R.id.image_before);
		surfaceView = (SurfaceView)view.findViewById(R.id.surface_view);
		surfaceView.getHolder().addCallback(this);

		Button nextButton = (Button)view.findViewById(R.id.next);
		nextButton.setText(Strings.get("Erase the sky"));

		nextButton.setOnClickListener(this);
		TextView linkTextView = (TextView)view.findViewById(R.id.link);
		String text = Strings.get("Skip");
		SpannableString spannableString = new SpannableString(text);
		UnderlineSpan underlineSpan = new UnderlineSpan();
		spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
		linkTextView.setText(spannableString);
		linkTextView.setOnClickListener(this);

		TextView promptTextView = (TextView)view.findViewById(R.id.label_prompt);
		String prompt = Strings.get("Do you want the sky to reflect the weather?") + " " +
				Strings.get("Erase the sky - we will replace it with YoWindow Sky");
		promptTextView.setText(prompt);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.forward) {
			goForward();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected String getTitle() {
		return Strings.get("New landscape");
	}

	@Override
	public boolean allowsSkip() {
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.next) {
			goForward();
			return;
		}
		if (view.getId() == R.id.link) {
			AppHost.getInstance().tracker.send(new HitBuilders.EventBuilder()
					.setCategory("sky_eraser")
					.setAction("photo_landscape_made")
					.setLabel("sky skipped")
					.build());
			// Skipping saves the landscape with its sky kept (wantSky false) and ends the whole
			// flow at once, without going to the erase step.
			prepareLandscape(getEraserState());
			complete(true);
			return;
		}
	}

	private void goForward() {
		getNavigator().navigate(Navigator.STEP_ERASE);
	}

	@Override
	protected void finishEditing() {
		getPanel().reset();
		super.finishEditing();
	}

	private void prepareLandscape(EraserState state) {
		LandscapeInfo landscapeInfo = state.landscapeInfo;
		Uri originalPhotoUri = state.sourcePhotoUri;
		// Only the last path segment is used. "jpeg" becomes "jpg" so one four-character suffix
		// check covers both spellings, e.g. "IMG_1.JPEG" gives "img_1.jpg" and then "img_1".
		String fileName = originalPhotoUri.getLastPathSegment();
		fileName = fileName.toLowerCase().replace("jpeg", "jpg");
		String defaultName = "landscape";
		// A content URI's last segment is often an opaque id, so the provider's display name is
		// tried first. A .jpg or .png segment below still overrides it.
		if ("content".equalsIgnoreCase(originalPhotoUri.getScheme())) {
			defaultName = PhotoIO.getDisplayName(getActivity(), originalPhotoUri, "landscape");
		}
		if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
			defaultName = fileName.substring(0, fileName.length() - 4);
		}
		// -1 means no horizon is set yet. The default is half the upright photo height (the
		// bitmap's width for 90 and 270), scaled back by sampleSize to full-resolution pixels: a
		// 600 px tall bitmap sampled at 4 gives 1200.
		if (landscapeInfo.getHorizonLevel() == -1) {
			int height = ((landscapeInfo.getRotation() / 90) % 2) != 0 ? state.photoBitmap.getWidth() : state.photoBitmap.getHeight();
			int horizonLevel = height/2 * state.sampleSize;
			landscapeInfo.setHorizonLevel(horizonLevel);
		}
		PhotoIO photoIO = new PhotoIO(getActivity());
		// Makes sure the new landscape does not reuse the name of one already saved.
		defaultName = photoIO.getUniqueLandscapeName(defaultName, 1);
		landscapeInfo.setName(defaultName);
		landscapeInfo.setWantSky(false);
	}

	/**
	 * Runs on the worker thread started in surfaceCreated, so the blocking prepare() stays off the
	 * UI thread. Layout and playback are done on the UI thread. Holds the fragment's lock, so
	 * onStop waits for it and a stopped fragment creates no player.
	 */
	private synchronized void startTutorialVideo() {
		if (stopped) return;
		player = new MediaPlayer();
		player.setDisplay(surfaceView.getHolder());
		try {
			AssetFileDescriptor afd = getContext().getAssets().openFd("tutorial/paris_scroll.mp4");
			if (!stopped) {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			afd.close();
			if (!stopped) {
				player.prepare();
			}
		} catch (IOException e) {
			rs.lib.Log.error(ExceptionUtil.stackTraceToString(e));
			// On a load failure the player is dropped, so onStop skips reset and release.
			player = null;
			return;
		}
		getContentView().post(new Runnable() {
			@Override
			public void run() {
				if (!stopped) {
					updateVideoLayout();
				}
			}
		});
	}

	/**
	 * Sizes the surface to the rectangle the photo takes inside beforeImage under centre-fit
	 * scaling. Values[0] and values[4] are the x and y scale: a 1000x500 drawable in a 400x400
	 * view scales by 0.4, giving a 400x200 surface.
	 */
	private void updateVideoLayout() {
		Drawable drawable = beforeImage.getDrawable();
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		RectF dst = new RectF();
		RectF src = new RectF();
		src.set(0, 0, w, h);
		dst.set(0, 0, beforeImage.getWidth(), beforeImage.getHeight());
		Matrix m = new Matrix();
		m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		float[] values = new float[9];
		m.getValues(values);
		final ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		layoutParams.height = (int)(h * values[4]);
		layoutParams.width = (int)(w * values[0]);
		// Adding the same listener object each time keeps it registered only once, since the view
		// does not add a listener it already holds.
		beforeImage.addOnLayoutChangeListener(layoutListener);

		// Playback is started from a posted runnable, after the new layout params are applied.
		// This method is reached from the video thread's posted runnable and from the layout
		// callback.
		getContentView().post(new Runnable() {
			@Override
			public void run() {
				surfaceView.setLayoutParams(layoutParams);
				// The isPlaying check lets later layout passes resize the surface without
				// restarting the video.
				if (!stopped && !player.isPlaying()) {
					player.setLooping(true);
					player.start();
				}
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		stopped = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				startTutorialVideo();
			}
		}).start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

	}

	@Override
	public void onStop() {
		// Only a player that loaded its video needs stopping. The layout listener is removed here
		// as well, since it only points at the player's surface. The flag is set even before the
		// worker created the player, so it creates none.
		synchronized (this) {
			if (player != null) {
				beforeImage.removeOnLayoutChangeListener(layoutListener);
				resetPlayer();
				releasePlayer();
			}
			stopped = true;
		}
		super.onStop();
	}

	private void releasePlayer() {
		try {
			player.release();
		} catch (Exception e) {
		}
	}

	private void resetPlayer() {
		try {
			player.reset();
		} catch (Exception e) {
		}
	}


}
