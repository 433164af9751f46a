/*
 * Loads a photo landscape from a URI and builds it on a stage. The constructor marks http and
 * https URIs as internet sources. doContributePreloadTask then queues one of two paths. The
 * internet path downloads a manifest from the landscape server. The disk path first imports
 * content URIs and otherwise reads the URI directly. Both paths end with an info-load task whose
 * callback records the info and calls init. cleanInit builds sky, balloons and photo land parts
 * with a default size. A land point's alpha comes from hit-testing the land content.
 */
package yo.lib.stage.landscape.photo;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import rs.lib.AppHost;
import rs.lib.LibFlags;
import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Image;
import rs.lib.graphics.Stage;
import rs.lib.task.Task;
import rs.lib.task.TaskFinishEvent;
import rs.lib.task.TaskQueue;
import rs.lib.task.TimedTask;

import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeInfoLoadTask;
import yo.lib.stage.landscape.LandscapePartDownloadTask;
import yo.lib.stage.landscape.PhotoLand;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.landscape.utils.LandscapePreferences;
import yo.lib.stage.sky.SkyPart;

public class PhotoLandscape extends Landscape {
	private Uri myUrl;
	private TaskQueue myInternetLoadTask;
	private LandscapeImportTask myImportTask;
	private LandscapeInfoLoadTask myInfoLoadTask;
	/**
	 * Set only in the constructor, so setUrl does not change which load path is used.
	 */
	private boolean myIsFromInternet;
	private PixelTransparencyImageHitCallback myImageHitCallback = new PixelTransparencyImageHitCallback();

	public PhotoLandscape(Uri url) {
		super();
		myUrl = url;
		setLandParallaxRadiusVector(0, 0);
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(1000);
		// The scheme is lower-cased, so HTTPS is treated the same as https.
		String scheme = myUrl.getScheme().toLowerCase();
		myIsFromInternet = "http".equals(scheme) || "https".equals(scheme);

	}

	@Override
	protected void doDispose() {
		super.doDispose();
	}

	/**
	 * Builds the parts directly, in the order sky, balloons, land, and initialises the root
	 * without waiting for any info to load.
	 */
	public void cleanInit(YoStage yostage) {
		myYoStage = yostage;

		float scale = LibFlags.displayScale;
		LandscapeInfo info = new LandscapeInfo();
		info.setWantSky(true);
		// At displayScale 2 this gives 2048 by 1536.
		info.setWidth((int) (1024 * scale));
		info.setHeight((int) (768 * scale));
		this.info = info;

		SkyPart sky = new SkyPart("sky");
		myRootPart.add(sky);

		BalloonsPart balloonPart= new BalloonsPart("balloons");
		balloonPart.zRange = new Range(300, 800);
		myRootPart.add(balloonPart);

		myLandPart = new PhotoLand("land");
		myRootPart.add(myLandPart);

		myRootPart.init();
	}

	@Override
	protected void doInit() {
	}

	@Override
	protected void doContributePreloadTask(TaskQueue tq, YoStage stage) {
		if (myIsFromInternet) {
			myInternetLoadTask = createInternetLoadTask();
			// The queue is kept in myInternetLoadTask so doRetryContent can rebuild it after an
			// error.
			tq.add(new TimedTask(1000, myInternetLoadTask), false, "successive");
		} else {
			tq.add(createDiskLoadTask(), false, "successive");
		}
	}

	private TaskQueue createInternetLoadTask() {
		final TaskQueue tq = new TaskQueue();
		tq.setName("PhotoLandscape.InternetLoadTask");

		String id = parseLandscapeId(myUrl);
		String path = String.format("/l/%s", id);
		// For a URI with path /l/abc the id is abc, and the manifest is fetched from the server
		// URL plus /l/abc/manifest.ywlj.
		final Uri landscapeInfoUrl = Uri.parse(YoServer.geti().getLandscapeServerUrl() + path + "/manifest.ywlj");

		final LandscapePartDownloadTask task = new LandscapePartDownloadTask(landscapeInfoUrl, id, "landscape.ywlj");
		task.onFinishSignal.add(new EventListener() {

			@Override
			public void onEvent(Event event) {
				// The listener removes itself so it runs once. A cancelled or failed download adds
				// no info task.
				task.onFinishSignal.remove(this);
				if (task.isCancelled() || task.getError() != null) return;
				// Removing the file name from the local manifest URI leaves its folder, which is
				// what the info loader receives.
				Uri landscapeUri = Uri.parse(task.getLocalUri().toString().replace("/landscape.ywlj", ""));
				addLandscapeInfoLoadTask(tq, landscapeUri);
			}

		});
		tq.add(task, false, "successive");

		tq.onStartSignal.add(new EventListener() {

			@Override
			public void onEvent(Event event) {
				Log2.log("Downloading manifest, url: " + landscapeInfoUrl);
				// Runs on the first start only, then reports that content loading has begun.
				tq.onStartSignal.remove(this);
				contentLoadTaskStart(tq);
			}

		});
		return tq;
	}

	private TaskQueue createDiskLoadTask() {
		final TaskQueue tq = new TaskQueue();
		tq.setName("PhotoLandscape.DiskLoadTask");
		String scheme = myUrl.getScheme().toLowerCase();
		// Content URIs are imported before loading, and the info is read from the import result.
		// Any other scheme is read from myUrl itself.
		if ("content".equals(scheme)) {
			myImportTask = new LandscapeImportTask(myUrl);
			myImportTask.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					if (myImportTask.getError() != null) {
						// An import failure ends the whole queue with an error, and no info load
						// is queued.
						tq.errorFinish(new RsError("error", "Landscape import error"));
					} else {
						Uri landscapeUrl = myImportTask.getResultUri();
						addLandscapeInfoLoadTask(tq, landscapeUrl);
					}
				}
			});
			tq.add(myImportTask);
		} else {
			addLandscapeInfoLoadTask(tq, myUrl);
		}
		return tq;
	}

	@Override
	protected void doRetryContent() {
		Log2.log("PhotoLandscape.doRetryContent()");
		// Only an internet load that ended in error is retried. The new queue is started directly
		// rather than through a preload queue.
		if (myInternetLoadTask != null && myInternetLoadTask.getError() != null) {
			myInternetLoadTask.dispose();
			myInternetLoadTask = createInternetLoadTask();
			myInternetLoadTask.start();
		}
	}

	private Task.Callback onLandscapeInfoLoad = new Task.Callback() {

		@Override
		public void onFinish(TaskFinishEvent e) {
			Log2.log("PhotoLandscape.onLandscapeInfoLoad(), error=" + myInfoLoadTask.getError());
			LandscapeInfo info = myInfoLoadTask.getResult();
			// Cancellation or error returns quietly. A successful load with a null result throws.
			if (myInfoLoadTask.isCancelled() || myInfoLoadTask.getError() != null) {
				return;
			}
			if (info == null) {
				throw new RuntimeException("myInfoLoadTask.getResult() - info is null");
			}
			Context context = AppHost.getInstance().getContext();
			LandscapePreferences prefs = new LandscapePreferences(context);
			prefs.setLastUseTimestamp(info.getLocalPath(), System.currentTimeMillis());
			info.setUrl(myUrl.toString());

			LandscapeInfoCollection.geti().put(info);

			// init runs only here, after the info has loaded.
			init(myYoStage, info);
		}

	};

	private void addLandscapeInfoLoadTask(TaskQueue tq, Uri landscapeUri) {
		myInfoLoadTask = new LandscapeInfoLoadTask(landscapeUri);
		myInfoLoadTask.progressable = false;
		// The callback reads myInfoLoadTask, so this field must still hold the same task when it
		// finishes.
		myInfoLoadTask.onFinishCallback = onLandscapeInfoLoad;

		tq.add(myInfoLoadTask);
	}

	@Override
	protected float doGetLandPointAlpha(float px, float py) {
		// The callback object is reused, so reset clears the maximum left over from the previous
		// query. Without any image hit the result stays 0.
		myImageHitCallback.reset();
		stage.dispatchHit(myLandPart.getContentContainer(), px, py, myImageHitCallback);
		return myImageHitCallback.maxAlpha;
	}

	public static String parseLandscapeId(String url) {
		return parseLandscapeId(Uri.parse(url));
	}

	public static String parseLandscapeId(Uri url) {
		List<String> pathSegments = url.getPathSegments();
		// A path of /l/abc yields abc. A path with a single segment throws.
		if (pathSegments.size() < 2) {
			throw new RuntimeException("pathSegments.size() is less than 2, url: " + url);
		}
		return pathSegments.get(1);
	}

	public void setUrl(Uri url) {
		myUrl = url;
	}

	public Uri getUrl() {
		return myUrl;
	}

	private class PixelTransparencyImageHitCallback extends Stage.HitProcessor {
		public float maxAlpha = 0;

		@Override
		public void process(Image image, int x, int y) {
			int pixel = image.readPixel(x, y);
			// The unsigned shift takes the top byte as alpha, so 0x80 in that byte gives 128/255,
			// about 0.5.
			float alpha = (pixel >>> 24) / 255f;
			if (alpha > maxAlpha) {
				maxAlpha = alpha;
			}
		}

		public void reset() {
			maxAlpha = 0;
		}

	}

	@Override
	public String toString() {
		// The landscape's name is preferred, then the URI, then the default description.
		if (info != null && info.getName() != null) {
			return info.getName();
		}
		if (myUrl != null) {
			return myUrl.toString();
		}
		return super.toString();
	}

}
