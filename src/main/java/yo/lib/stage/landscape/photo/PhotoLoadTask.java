/*
 * Loads a landscape's photo and optional mask into a texture. For http or https URLs it first
 * queues downloads of mask.png and photo.jpg, then queues a TextureLoadTask. That task decodes on
 * a background thread from either a zip archive or a folder, and picks a power-of-two sample size.
 * It cuts masked areas out of the photo, optionally softens the outline and posts the result back
 * through myThreadController. On success doFinish records the sampling scale and installs a
 * Builder so the texture can be reloaded later. On failure or cancellation the texture is
 * disposed.
 */
package yo.lib.stage.landscape.photo;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.LibFlags;
import rs.lib.AppHost;
import rs.lib.bitmap.BitmapData;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.gl.TextureUtil;
import rs.lib.graphics.Loader;
import rs.lib.graphics.Texture;
import rs.lib.task.TaskFinishEvent;
import rs.lib.task.TaskQueue;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.MemoryUtil;
import rs.lib.util.DisplayUtil;

import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapePartDownloadTask;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class PhotoLoadTask extends TaskQueue {
    private Texture myBaseTexture;
    private final LandscapeInfo myLandscapeInfo;
    /**
     * Set to 1/sampleSize after a successful load, so a photo decoded with sample size 4 gives
     * 0.25; it stays 1 if the load fails or is cancelled.
     */
    public float scale = 1;
    private TextureLoadTask myTextureLoadTask;
	private YoStage myYoStage;

    public PhotoLoadTask(YoStage yoStage, LandscapeInfo info) {
		myYoStage = yoStage;
		myLandscapeInfo = info;
    }
	
	/**
	 * A null URL throws at once instead of finishing the queue with an error.
	 */
	@Override protected void doStart() {
		String url = myLandscapeInfo.getUrl();
		if (url == null) {
			throw new RuntimeException("url is null");
		}
		// Only remote landscapes get download tasks; any other URL is read straight from the local
		// path.
		if (url.startsWith("http") || url.startsWith("https")) {
			String landscapeId = PhotoLandscape.parseLandscapeId(myLandscapeInfo.getUrl());
			// The part URL is the landscape server base followed by "/l/<id>/mask.png"; the photo
			// URL below differs only in its file name.
			Uri uri = Uri.parse(YoServer.geti().getLandscapeServerUrl() + String.format("/l/%s", landscapeId)+"/mask.png");
			LandscapePartDownloadTask task = new LandscapePartDownloadTask(uri, landscapeId, "mask.png");
			add(task);
			uri = Uri.parse(YoServer.geti().getLandscapeServerUrl() + String.format("/l/%s", landscapeId)+"/photo.jpg");
			task = new LandscapePartDownloadTask(uri, landscapeId, "photo.jpg");
			add(task);
		}
		// The texture is created before decoding starts; this task keeps it until doFinish either
		// hands it a loader or disposes it.
		myBaseTexture = myYoStage.getRenderer().createTexture();
		myTextureLoadTask = new TextureLoadTask(myBaseTexture, myLandscapeInfo);
		// Added after the download tasks, so decoding is queued behind them.
		add(myTextureLoadTask, false, "successive");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) @Override public void doFinish(TaskFinishEvent event) {
		super.doFinish(event);
		// Success means the queue was not cancelled and recorded no error; only then is the sample
		// size that actually worked read back.
		if (!isCancelled() && myError == null) {
			scale = 1.0f/myTextureLoadTask.sampleSize;
			// The Builder makes a fresh TextureLoadTask for the same landscape each time the
			// texture needs its pixels loaded again.
			myBaseTexture.loader = new Builder(myBaseTexture, myLandscapeInfo);
		}
		else {
			// After disposal the field is cleared, so getBaseTexture returns null for a failed or
			// cancelled load.
			myBaseTexture.dispose();
            myBaseTexture = null;
		}
	}
	
	public Texture getBaseTexture() {
		return myBaseTexture;
	}

    private static class TextureLoadTask extends Loader {
        /**
         * Decoding is retried at doubled sample sizes until this limit is passed, after which the
         * load fails.
         */
        private static final int MAX_SAMPLE_SIZE = 16;
        /**
         * The outline blur shrinks the image by this factor on each side and scales it back up, so
         * 2 halves both width and height.
         */
        private static final int BLUR_FACTOR = 2;
        private Bitmap myPictureBitmap;
        private Bitmap myMaskBitmap;
        private BitmapData myPixelBuffer;
        private Bitmap myLandscapeBitmap;
        /**
         * Read by the outer task's doFinish after a successful load to compute its scale.
         */
        private int sampleSize;
        /**
         * Exactly one of myZipFile and myLandscapeDir is set by loadBitmaps, and openInputStream
         * reads from whichever is set.
         */
        private ZipFile myZipFile;
        private File myLandscapeDir;
        private LandscapeInfo myLandscapeInfo;

        public TextureLoadTask(Texture texture, LandscapeInfo info) {
            super(texture);
            myLandscapeInfo = info;
        }

        @Override
        protected void doStart() {
            // Decoding runs on its own thread; results reach the task again only through the
            // runnables posted in onBitmapsThreadError and onBitmapsThreadSuccess.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
					loadBitmaps();
                }
            });
            thread.start();
        }

        @Override
        protected void doFinish(TaskFinishEvent event) {
            super.doFinish(event);
            if (!isCancelled() && myError == null) {
                // The pixel buffer is handed to the texture only on success; on error or
                // cancellation the texture keeps its previous contents.
                myBaseTexture.replaceBitmap(myPixelBuffer);
            }
        }

        private void loadBitmaps() {
            InputStream inputStream = null;
            String localPath = this.myLandscapeInfo.getLocalPath();
            File localFile = new File(localPath);
            try {
                // A regular file at the local path is opened as a zip archive; anything else is
                // treated as a folder holding loose part files.
                if (localFile.isFile()) {
                    if (!localFile.exists()) {
                        onBitmapsThreadError(new RsError("error", "file NOT found " + localPath));
                        return;
                    }
                    this.myZipFile = new ZipFile(localFile.getAbsolutePath());
                } else
                    this.myLandscapeDir = localFile;
            } catch (FileNotFoundException exception) {
                onBitmapsThreadError(new RsError(exception));
                return;
            } catch (IOException exception) {
                onBitmapsThreadError(new RsError(exception));
                return;
            }

            // Set to 1 first so the field holds a defined value before the header is read.
            this.sampleSize = 1;
            try {
                inputStream = openInputStream("photo.jpg");
                // photo.jpg is required; a missing entry or file ends the load with an error.
                if (inputStream == null) {
                    onBitmapsThreadError(new RsError("error", "Can't open photo.jpg"));
                    return;
                }

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                // A bounds-only decode reads just the header to fill outWidth and outHeight. No
                // pixels are allocated.
                BitmapFactory.decodeStream(inputStream, null, opt);
                IoUtils.closeSilently(inputStream);

                int displayWidth = LibFlags.getDisplayWidth();
                int displayHeight = LibFlags.getDisplayHeight();
                int imageWidth = opt.outWidth;
                int imageHeight = opt.outHeight;
                // The ratio compares the image width with the longer display side. For example, a
                // 4000 px wide photo on a 1080 x 1920 display gives 4000 / 1920 = 2.08, which
                // floors to 2. A photo narrower than that side gives 0.
                int desiredSampleSize = (int) Math.floor(imageWidth / (float) Math.max(displayWidth, displayHeight));
                this.sampleSize = ExceptionUtil.toNearestPower2(desiredSampleSize);
                Log2.log("NEW PHOTO OPTIONS"
                        + ", Display: " + displayWidth + " : " + displayHeight
                        + " Image: " + imageWidth + " : " + imageHeight
                        + " best sSize: " + this.sampleSize);
            } catch (IOException exception) {
                IoUtils.closeSilently(inputStream);
                onBitmapsThreadError(new RsError(exception));
                return;
            }

            // Retry with a doubled sample size while memory runs out
            while (this.sampleSize <= MAX_SAMPLE_SIZE) {
                try {
                    this.myPictureBitmap = readPhoto();
                    Log2.log("after photo loaded, available memory=" + MemoryUtil.getAvailableMemoryMb());
					this.myMaskBitmap = readMask(this.myPictureBitmap, 0);
                    Log2.log("after mask loaded, available memory=" + MemoryUtil.getAvailableMemoryMb());
					this.myLandscapeBitmap = renderLandscapeBitmap();
					this.myPixelBuffer = TextureUtil.createBitmapData(this.myLandscapeBitmap);
                    // Breaking here skips the doubling below, so sampleSize keeps the value that
                    // succeeded.
                    break;
                } catch (IOException exception) {
                    onBitmapsThreadError(new RsError(exception));
                    return;
                } catch (OutOfMemoryError e) { }
				finally {
					// This runs on success as well, so after the loop only myPixelBuffer holds the
					// decoded image.
					this.recycleBitmaps();
				}
                this.sampleSize *= 2;
            }

            // sampleSize ends above the limit only when every attempt ran out of memory, or when
            // the first computed size was already above 16 and the loop never ran.
            if (this.sampleSize > MAX_SAMPLE_SIZE) onBitmapsThreadError(new RsError("error", "Can't load landscape"));
            else onBitmapsThreadSuccess();
        }

        /**
         * The zip is closed on the worker thread, and the error is then delivered on the
         * controller's thread.
         */
        private void onBitmapsThreadError(final RsError error) {
            IoUtils.closeSilently(myZipFile);
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    Log2.pendingTasks = Log2.pendingTasks - 1;
                    errorFinish(error);
                }
            });
        }

        private void onBitmapsThreadSuccess() {
            IoUtils.closeSilently(myZipFile);
            // Unlike the error path, success posts nothing once the controller has stopped.
            if (myThreadController.isStopped()) {
                return;
            }
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    Log2.pendingTasks = Log2.pendingTasks - 1;
                    finish();
                }
            });
        }

        /**
         * Each field is cleared after recycling, so the retry loop and later calls never touch a
         * recycled bitmap.
         */
        private void recycleBitmaps() {
            if (this.myPictureBitmap != null) {
                this.myPictureBitmap.recycle();
                this.myPictureBitmap = null;
            }
            if (this.myMaskBitmap != null) {
                this.myMaskBitmap.recycle();
                this.myMaskBitmap = null;
            }
            if (this.myLandscapeBitmap == null) return;
            this.myLandscapeBitmap.recycle();
            this.myLandscapeBitmap = null;
        }

        /**
         * Returns null when the entry or file is missing, leaving callers to decide whether that
         * part is optional.
         */
        private InputStream openInputStream(String fileName) throws IOException {
            InputStream inputStream = null;
            if (this.myZipFile != null) {
                ZipEntry entry = this.myZipFile.getEntry(fileName);
                if (entry == null) return null;
                inputStream = this.myZipFile.getInputStream(entry);
            } else {
                File file = new File(this.myLandscapeDir, fileName);
                if (!file.exists()) return null;
                inputStream = new FileInputStream(file);
            }
            return inputStream;
        }

        /**
         * Without a mask the decoded photo itself is returned. With a mask the photo is cut in
         * place and may be replaced by a blurred copy.
         */
        private Bitmap renderLandscapeBitmap() {
			Bitmap landscapeBitmap = this.myPictureBitmap;
            int landscapeWidth = landscapeBitmap.getWidth();
            int landscapeHeight = landscapeBitmap.getHeight();
            String landscapeLocalPath = this.myLandscapeInfo.getLocalPath();
            if (landscapeWidth <= 0 || landscapeHeight <= 0)
                throw new RuntimeException("Unexpected bitmap dimensions"
                        + ", width=" + landscapeWidth + ", height=" + landscapeHeight
                        + ", landscapeLocalPath=" + landscapeLocalPath);
            boolean maskExists = this.myMaskBitmap != null;
            if (!maskExists) return landscapeBitmap;
            // Alpha must be enabled because the JPEG-decoded photo is opaque and the cut-out needs
            // transparency.
            landscapeBitmap.setHasAlpha(true);
            Canvas canvas = new Canvas();
            canvas.setBitmap(landscapeBitmap);
            Paint paint = new Paint();
            // DST_OUT removes photo pixels wherever the mask is opaque, leaving holes that show
            // whatever is drawn behind the landscape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(this.myMaskBitmap, 0, 0, paint);
            // The mask is freed before the blur to lower peak memory, and the field is cleared so
            // recycleBitmaps skips it.
            this.myMaskBitmap.recycle();
            this.myMaskBitmap = null;

            if (this.myLandscapeInfo.isOutlineBlurRequired()) {
                Bitmap blur1 = null;
                Bitmap blur2 = null;
                try {
                    // A 1000 x 800 image becomes 500 x 400 and is then filtered back to 1000 x
                    // 800, which softens the edges of the cut-out.
                    blur1 = Bitmap.createScaledBitmap(landscapeBitmap
                            , landscapeBitmap.getWidth() / BLUR_FACTOR
                            , landscapeBitmap.getHeight() / BLUR_FACTOR
                            , true);
                    // A null result is raised as running out of memory so the retry loop tries
                    // again at a larger sample size.
                    if (blur1 == null) throw new OutOfMemoryError("blur1 is null");
                    blur2 = Bitmap.createScaledBitmap(blur1, landscapeBitmap.getWidth(), landscapeBitmap.getHeight(), true);
                } catch (OutOfMemoryError exception) {
                    if (blur1 != null) blur1.recycle();
                    throw exception;
                }
                blur1.recycle();
                blur1 = null;
                canvas = new Canvas();
                paint = new Paint();
                canvas.setBitmap(blur2);
                // SRC_ATOP draws the sharp photo only where the blurred copy has alpha, so colour
                // comes from the sharp image and the edge from the soft one.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                canvas.drawBitmap(landscapeBitmap, 0, 0, paint);
                landscapeBitmap.recycle();
                landscapeBitmap = blur2;
            }
            // Cleared because the photo bitmap is now either the returned bitmap or already
            // recycled; either way recycleBitmaps must not free it through this field.
            this.myPictureBitmap = null;
            return landscapeBitmap;
        }

        /**
         * Rewinds to the last mark. If the reset throws, for example because no mark was set, the
         * stream is closed and the file is opened again from the start.
         */
        private InputStream resetStream(InputStream inputStream, String fileName) throws IOException {
            try {
                inputStream.reset();
            } catch (IOException exception) {
                IoUtils.closeSilently(inputStream);
                inputStream = openInputStream(fileName);
            }
			return inputStream;
		}
		
        private Bitmap readPhoto() throws IOException {
            Bitmap bitmap = null;
			InputStream inputStream = null;
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = this.sampleSize;
                // Must be mutable because renderLandscapeBitmap draws onto this bitmap through a
                // Canvas.
                options.inMutable = true;
                inputStream = openInputStream("photo.jpg");
                // Wrapped so the EXIF read below can be followed by a rewind before the full
                // decode.
                if (!inputStream.markSupported())
                    inputStream = new BufferedInputStream(inputStream);
                // The orientation is read from the EXIF header first, since the bitmap is rotated
                // only after decoding.
                int rotateDegrees = ExifUtils.getRotation(inputStream);
                inputStream = resetStream(inputStream, "photo.jpg");

                Log2.log("photo," +
                        " before decodeStream()" +
                        ", availableMb=" + MemoryUtil.getAvailableMemoryMb());
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                Log2.log("photo," +
                        " after decodeStream()" +
                        ", availableMb=" + MemoryUtil.getAvailableMemoryMb());

                // A null decode becomes an IOException, which ends the retry loop with an error
                // instead of retrying at a larger sample size.
                if (bitmap == null) throw new IOException("Can't load photo");
                Log2.log("NEW PHOTO loaded"
                        + ", Dimensions " + bitmap.getWidth() + " : " + bitmap.getHeight()
                        + ", rotation " + rotateDegrees);

                bitmap = BitmapUtils.rotate(bitmap, rotateDegrees);
                Log2.log("photo," +
                        " after rotateBitmap()" +
                        ", availableMb=" + MemoryUtil.getAvailableMemoryMb());
                return bitmap;
            } catch (OutOfMemoryError exception) {
                // The partly built bitmap is freed before rethrowing, so the next attempt has that
                // memory back.
                if (bitmap != null) bitmap.recycle();
                throw exception;
            } finally {
                IoUtils.closeSilently(inputStream);
            }
        }

		/**
		 * The only caller passes rotation 0.
		 */
		public Bitmap readMask(Bitmap photoBitmap, int rotation) throws IOException {
	        Bitmap bitmap = null;
			InputStream inputStream = null;
	        try
	        {
	            inputStream = openInputStream("mask.png");
	            // The mask is optional: without one the photo is drawn whole.
	            if (inputStream == null) return null;
	            BitmapFactory.Options opt = new BitmapFactory.Options();
	            opt.inJustDecodeBounds = true;
	            if (!inputStream.markSupported())
	                inputStream = new BufferedInputStream(inputStream);
	            // The mark's read limit is the byte count available now, so the bounds-only decode
	            // can be rewound.
	            inputStream.mark(inputStream.available());
	            BitmapFactory.decodeStream(inputStream, null, opt);
	            int maskWidth = opt.outWidth;
	            int maskHeight = opt.outHeight;
	            inputStream = resetStream(inputStream, "mask.png");
	            
	            opt = new BitmapFactory.Options();
	            // A mask smaller than the photo in either dimension is decoded at full size and
	            // later scaled up. A mask at least as large in both is sampled down first.
	            boolean rescaleMask = (maskHeight < photoBitmap.getHeight() || maskWidth < photoBitmap.getWidth());
	            if (!rescaleMask) {
	            	float desiredSampleSize = maskWidth / (float)photoBitmap.getWidth();
					// Rounding down keeps the decoded mask at least as wide as the photo. For
					// example, a 4000 px mask over a 1000 px photo gives 4, and over a 1500 px
					// photo gives 2.67, which floors to 2.
					opt.inSampleSize = toNearestPower2((int) desiredSampleSize, false);
	            } else {
	            	opt.inSampleSize = 1;
	            }
	            inputStream = resetStream(inputStream, "mask.png");
                bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
				if (bitmap == null)
					throw new RuntimeException("BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + opt);
				// The decoded mask is scaled to the photo's width, since it is drawn unscaled. The
				// scale follows width alone. For example, a 1000 px mask for a 2000 px photo gives
				// 2.0, a 1750 px decoded mask for a 1000 px photo 0.57, and the same factor is
				// applied to the height.
				float scale = (float)photoBitmap.getWidth() / bitmap.getWidth();
				// The extra bitmap copy is skipped when there is no rotation and the widths
				// already match.
				if (rotation != 0 || scale != 1) {
					try {
			        	Matrix matrix = new Matrix();
			        	matrix.setRotate(rotation);
			        	matrix.setScale(scale, scale);
			        	Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			       		bitmap.recycle();
			       		bitmap = scaledBitmap;
					} catch (NullPointerException ex) {
						// Log diagnostic details, then treat the failure as running out of memory
						double availableMemory = MemoryUtil.getAvailableMemoryMb();
						int[] displaySize = DisplayUtil.getScreenSize(AppHost.getInstance().getContext());
						String err = String.format("available memory: %s", availableMemory)
										+ ";" + String.format("display: w=%dh=%d", displaySize[0], displaySize[1])
										+ ";" + String.format("sampleSize: %d", sampleSize)
										+ ";" + String.format("photo: w=%d, h=%d", photoBitmap.getWidth(), photoBitmap.getHeight())
										+ ";" + String.format("mask: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight())
										+ ";" + String.format("orientation: %d", rotation)
										+ ";";
						Log2.log("NPE in readMask 2", "" + err);
						// Raised as running out of memory so the retry loop doubles the sample
						// size instead of failing outright.
						throw new OutOfMemoryError("NPE in read mask");
					}
				}
				return bitmap;
	        } catch (OutOfMemoryError e) {
	            // The mask is freed before rethrowing so the retry starts with that memory back.
	            if (bitmap != null) bitmap.recycle();
	            throw e;
	        } finally {
	            IoUtils.closeSilently(inputStream);
	        }
		}

        /**
         * Values of zero or less give 1. Otherwise the base-2 logarithm is rounded as asked: 6
         * gives 2.58, which is 4 when rounded down and 8 when rounded up.
         */
        public static int toNearestPower2(int value, boolean roundUp) {
            if (value <= 0) return 1;
            double power = Math.log(value) / Math.log(2);
            return (int) Math.pow(2, roundUp ? Math.ceil(power) : Math.floor(power));
        }
    }

    /**
     * Kept as the texture's loader after a successful load; each create call returns a new
     * TextureLoadTask for the same texture and landscape.
     */
    public static class Builder extends Loader.TextureLoader  {
		private final Texture myTexture;
		private final LandscapeInfo myLandscapeInfo;
		
		public Builder(Texture texture, LandscapeInfo landscapeInfo) {
			myTexture = texture;
			myLandscapeInfo = landscapeInfo;
		}

		@Override
		public Loader create() {
			return new TextureLoadTask(myTexture, myLandscapeInfo);
		}
    }
}
