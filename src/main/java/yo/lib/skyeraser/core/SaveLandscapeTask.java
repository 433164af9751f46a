/*
 * Writes an edited landscape as a zip archive in a background task and reports the resulting path
 * on the main thread. doInBackground hands off to saveLandscape, which writes a JSON entry, the
 * photo and a PNG mask into a temporary file, then swaps it into the gallery location, keeping a
 * ".old" backup until the move succeeds. onPostExecute passes the returned path to finishSave,
 * which shows an error toast for a null or empty path, stores the path on the request's landscape
 * info and calls the listener. setDeleteSource has to be called before the task runs for the
 * source photo to be removed.
 */
package yo.lib.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.locale.Strings;

import yo.lib.skyeraser.core.source.PhotoSource;
import yo.lib.skyeraser.core.source.UriPhotoSource;
import yo.lib.skyeraser.core.source.ZipEntrySource;
import yo.lib.skyeraser.debug.DebugLog;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

public class SaveLandscapeTask extends AsyncTask {
	private final Context context;
	private final EraserState request;
	private final PhotoIO files;
	/**
	 * Optional completion callback, replaceable through setListener until onPostExecute runs; null
	 * means nobody is notified.
	 */
	private PhotoIO.Callback listener;
	/**
	 * False by default, so the source photo is kept unless setDeleteSource(true) is called before
	 * execution.
	 */
	private boolean deleteSource;

	public SaveLandscapeTask(Context context, EraserState request, PhotoIO.Callback listener) {
		this.request = request;
		this.listener = listener;
		this.context = context;
		files = new PhotoIO(this.context);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishSave((String) result);
	}

	/**
	 * Runs on the main thread. The path is stored even when it is null or empty, so a failed save
	 * leaves the landscape's local path blank; the listener is called for success and failure
	 * alike.
	 */
	protected void finishSave(String path) {
		DebugLog.info("PhotoIO::SaveLandscapeTask", "onPostExecute: result=%s", path);
		if (TextUtils.isEmpty(path)) {
			String errorMessage = Strings.get("Error");
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}

		request.landscapeInfo.setLocalPath(path);

		if (listener != null) {
			listener.call();
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected Object doInBackground(Object[] params) {
		// The cast assumes execute was given String arguments; saveLandscape does not read their
		// values.
		return saveLandscape((String[]) params);
	}

	@SuppressLint("NewApi")
	protected String saveLandscape(String... params) {
		DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground");

		ZipOutputStream os = null;
		ZipFile zipFile = null;
		long startTime = System.currentTimeMillis();
		File landscapeFile = null;
		String result = "";
		try {
			LandscapeInfo landscape = request.landscapeInfo;

			//create directory for temp landscapes
			File tempLandscapeFile = files.getLandscapeFile(landscape, 5);
			if (!tempLandscapeFile.getParentFile().exists()) {
				DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: creating temp directory");
				// mkdirs returning false aborts the save before anything is written.
				if (!tempLandscapeFile.getParentFile().mkdirs()) {
					return null;
				}
			}

			//remove previous temp file
			if (tempLandscapeFile.exists()) {
				DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: removing previous temp file");
				if (!tempLandscapeFile.delete()) {
					return null;
				}
				tempLandscapeFile = files.getLandscapeFile(landscape, 5);
			}

			//check or create gallery directory
			File galleryLandscapeFile = files.getLandscapeFile(landscape, 1);
			if (!galleryLandscapeFile.getParentFile().exists()) {
				if (!galleryLandscapeFile.getParentFile().mkdirs()) {
					DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: problem creating landscape gallery dir");
					return null;
				}
			}

			String landscapeId = request.landscapeInfo.getLandscapeId();
			File previousLandscapeFile = null;

			// A non-null id is parsed as a URI whose last segment, minus ".yla", names the earlier
			// file; an id ending in "beach.yla" saved now as "sunset.yla" makes
			// previousLandscapeFile the "beach" gallery file.
			if (landscapeId != null) {
				Uri landscapeUri = Uri.parse(landscapeId);
				String previousFileName = landscapeUri.getLastPathSegment().replace(".yla", "");
				String newFileName = galleryLandscapeFile.getName().replace(".yla", "");

				if (!newFileName.equals(previousFileName)) {
					DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: file renamed from %s to %s", previousFileName, newFileName);
					previousLandscapeFile = files.getNamedLandscapeFile(previousFileName, 1);
				} else {
					previousLandscapeFile = galleryLandscapeFile;
				}

				// The cached ".thumb_new" thumbnail for the earlier file name is removed; a failed
				// delete is only logged and the save continues.
				File thumbFile = new File(files.getCacheDirectoryPath(3), previousLandscapeFile.getName() + ".thumb_new");
				if (thumbFile.exists()) {
					DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: deleting thumb %s", thumbFile.getAbsolutePath());
					if (!thumbFile.delete()) {
						DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: Can't delete existing thumbnail!");
					}
				}
			}

			// A horizon level of -1 is replaced by 500 before the JSON is written.
			landscape.setHorizonLevel(landscape.getHorizonLevel() != -1 ? landscape.getHorizonLevel() : 500);

			////////////////////////////////////////////////////////
			// saving landscape entry
			DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: writing landscape file ...");
			os = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(tempLandscapeFile)));

			// Passes ZipEntry.STORED (0) as the deflate level, so the JSON entry, which keeps the
			// default deflated method, is written uncompressed.
			os.setLevel(ZipEntry.STORED);
			ZipEntry ze = new ZipEntry("landscape.ywlj");
			os.putNextEntry(ze);
			landscape.saveJson(os);
			os.closeEntry();

			//////////////////////////////////////////////////////
			// writing photo
			CRC32 crc = new CRC32();
			// create new zip entry
			ze = new ZipEntry("photo.jpg");
			// A STORED entry needs its size, compressed size and CRC set before putNextEntry;
			// configureZipEntry fills them from the photo source.
			ze.setMethod(ZipEntry.STORED);
			DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: writing photo blob entry ...");
			PhotoSource photoSource;
			// Without a source URI the photo is copied from the "photo.jpg" entry of the earlier
			// archive, which needs a landscape id so that previousLandscapeFile is set; the
			// ZipFile stays open until finally.
			if (request.hasSourceUri()) {
				photoSource = new UriPhotoSource(context, request.sourcePhotoUri);
			} else {
				//create previous landscape file source
				zipFile = new ZipFile(previousLandscapeFile.getAbsolutePath());
				ZipEntry photoEntry = zipFile.getEntry("photo.jpg");
				photoSource = new ZipEntrySource(photoEntry, zipFile);
			}

			files.configureZipEntry(photoSource, ze);
			os.putNextEntry(ze);
			files.writePhotoBlob(os, photoSource);
			os.closeEntry();

			//////////////////////////////////////////////////////
			// writing mask
			ze = new ZipEntry("mask.png");
			ze.setMethod(ZipEntry.STORED);

			Bitmap maskBitmap = request.maskBitmap;

			// With no mask, a fully transparent ARGB_8888 bitmap the size of the photo is saved
			// instead.
			if (maskBitmap == null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inMutable = true;
				maskBitmap = Bitmap.createBitmap(request.photoBitmap.getWidth(), request.photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				maskBitmap.eraseColor(0);
			}

			//we need to use this trick to say the bitmap has alpha
			maskBitmap.setHasAlpha(true);

			// The PNG is built in memory first because its byte count and CRC must be known before
			// the STORED entry is opened.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

			//free bitmap
			if (maskBitmap != request.maskBitmap) {
				maskBitmap.recycle();
			}

			ze.setSize(baos.size());
			ze.setCompressedSize(baos.size());

			byte[] bytes = baos.toByteArray();
			crc.reset();
			crc.update(bytes);
			ze.setCrc(crc.getValue());

			os.putNextEntry(ze);

			os.write(bytes, 0, bytes.length);
			os.closeEntry();

			// An existing gallery file is moved aside to ".old" before the temp file takes its
			// name; if that rename fails, the empty result is returned and the temp file is left
			// in place.
			if (galleryLandscapeFile.exists()) {
				previousLandscapeFile = new File(galleryLandscapeFile.getAbsolutePath() + ".old");
				if (!galleryLandscapeFile.renameTo(previousLandscapeFile)) {
					DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: Can't save old file: " + galleryLandscapeFile);
					return result;
				}
				galleryLandscapeFile = files.getLandscapeFile(landscape, 1);
			}
			DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: saving to gallery landscape file");
			// The zip stream is still open at this point and is only closed in finally. A failed
			// rename keeps the ".old" backup and reports a failure.
			if (!tempLandscapeFile.renameTo(galleryLandscapeFile)) {
				DebugLog.error("PhotoIO::SaveLandscapeTask", "doInBackground: moving temp new file to gallery FAILED!!!");
				return result;
			}

			// This deletes the ".old" backup, or, after a rename, the file under the previous
			// name. When the name is unchanged and no file existed, it points at the new gallery
			// file itself, which is kept.
			if (previousLandscapeFile != null && !previousLandscapeFile.equals(galleryLandscapeFile)) {
				DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: removing previous file");
				//noinspection ResultOfMethodCallIgnored
				previousLandscapeFile.delete();
			}
			DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - startTime);

			//removing source
			if (deleteSource) {
				boolean success = false;
				Uri uri = request.sourcePhotoUri;
				if (uri.getScheme().startsWith("file")) {
					String path = request.sourcePhotoUri.getPath();
					File f = new File(path);
					success = f.delete();
				} else if (uri.getScheme().startsWith("content")) {
					success = context.getContentResolver().delete(uri, null, null) > 0;
				}
				DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: removing source %s success=%b", request.sourcePhotoUri, success);
			}

			return galleryLandscapeFile.getAbsolutePath();
		} catch (Exception e) {
			DebugLog.info("PhotoIO::SaveLandscapeTask", "doInBackground: error " + e);
			e.printStackTrace();
			return result;
		} finally {
			// Both streams are closed on every exit path, including the early returns above.
			IoUtils.closeSilently(os);
			IoUtils.closeSilently(zipFile);
		}
	}

	public void setDeleteSource(boolean deleteSource) {
		this.deleteSource = deleteSource;
	}

	public void setListener(PhotoIO.Callback listener) {
		this.listener = listener;
	}
}
