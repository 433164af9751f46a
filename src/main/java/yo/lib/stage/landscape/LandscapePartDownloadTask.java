/*
 * Downloads one landscape part file into a per-landscape cache folder and exposes the saved file's
 * URI. If the target already exists, doStart returns it at once. Otherwise it downloads into a
 * ".download" temp file with the networking library and renames that file to the target on
 * completion, so a partial download never sits under the final name. The cached case, completion
 * and errors are all posted to the task's thread controller before done() or errorFinish() runs.
 * doFinish detaches the progress listener and calls r() on a request still in flight.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;

import rs.lib.AppHost;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.locale.Strings;
import rs.lib.task.Task;
import rs.lib.task.TaskFinishEvent;

import yo.lib.Constants;

/**
 * Downloads a file and saves it to the landscape download folder
 */
public class LandscapePartDownloadTask extends Task {
    private Uri myUrl; // source URL
    private final String myLandscapeId;
    private final String myPartFileName;
    private Uri myResult; // destination URI
    private ANRequest myDownloadRequest;

    public LandscapePartDownloadTask(@NonNull Uri url, String landscapeId, String partFileName) {
        myUrl = url;
        myLandscapeId = landscapeId;
        myPartFileName = partFileName;
    }

    @Override
    protected void doStart() {

        File landscapeDownloadDir = getLandscapeDownloadDir(AppHost.getInstance().getContext(), myLandscapeId);
        // The folder layout is the cache root, then Constants.DOWNLOAD_DIR, then landscapeId;
        // mkdirs creates any missing level.
        landscapeDownloadDir.mkdirs();

        final File file = new File(landscapeDownloadDir, myPartFileName);
        final Uri resultUri = Uri.parse("file://" + file.getAbsolutePath());

        Log2.log("LandscapePartDownloadTask", "downloadFile: source=%s, target=%s", myUrl, resultUri);

        // Any existing file with the final name counts as a complete cached part, because only a
        // finished download is renamed to that name.
        if (file.exists()) {
            Log2.log("downloadFile: file is in cache");
            myResult = resultUri;
            // done() is posted rather than called, so it runs through the thread controller just
            // as the download callbacks do.
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    done();
                }
            });
        } else {
            final File tmpFile = new File(landscapeDownloadDir, file.getName() + ".download");
            // A temp file left over from an earlier unfinished download is removed before the new
            // download writes to the same name.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            myDownloadRequest = AndroidNetworking.download(myUrl.toString(), tmpFile.getParent(), tmpFile.getName())
                    .a(myUrl.toString())
                    .setPriority(Priority.MEDIUM).build();

            myDownloadRequest.setDownloadProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(long bytesDownloaded, long bytesTotal) {

                    // An unknown total (zero or negative) reports no progress. Otherwise, for
                    // example, 512 of 2048 bytes gives Math.round(25.0) = 25 of 100.
                    if (bytesTotal > 0) {
                        // Progress that arrives while the controller is disposing is dropped, or
                        // throws when Log2.debug is set.
                        if (getThreadController().isDisposing()) {
                            if (Log2.debug) {
                                throw new RuntimeException("thread controller is disposing");
                            }
                        } else {
                            int percentage = Math.round(bytesDownloaded * 100f / bytesTotal);
                            progress(percentage, 100);
                        }
                    }

                }
            });

            myDownloadRequest.startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {
                    // The request reference is cleared here and in onError, so doFinish no longer
                    // touches a request that has already ended.
                    myDownloadRequest.setDownloadProgressListener(null);
                    myDownloadRequest = null;
                    Log2.log("downloadFile: onDownloadComplete");
                    // renameTo returns false on failure, which becomes an error finish; the temp
                    // file then stays and is deleted at the next doStart.
                    if (tmpFile.renameTo(file)) {
                        myResult = resultUri;
                        myThreadController.post(new Runnable() {
                            @Override
                            public void run() {
                                done();
                            }
                        });
                    } else {
                        myThreadController.post(new Runnable() {
                            @Override
                            public void run() {
                                errorFinish(new RsError(new RuntimeException("Error saving download file as landscape file")));
                            }
                        });
                    }
                }

                @Override
                public void onError(ANError error) {
                    myDownloadRequest.setDownloadProgressListener(null);
                    myDownloadRequest = null;
                    Log2.log("downloadFile: error " + error);
                    // The localized "Network error" text is passed along with the library's
                    // ANError.
                    String msg = Strings.get("Network error");
                    final RsError err = new RsError(error, msg);
                    myThreadController.post(new Runnable() {
                        @Override
                        public void run() {
                            errorFinish(err);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void doFinish(TaskFinishEvent event) {
        if (myDownloadRequest != null) {
            myDownloadRequest.setDownloadProgressListener(null);
            myDownloadRequest.r();
        }
    }

    /**
     * Download root is a directory in the app's cache folder
     */
    static public File getDownloadDir(Context context) {

        // external cache directory is non-null if exists, created, and has free space
        File externalCacheDir = context.getExternalCacheDir();
        File downloadRootDir = (externalCacheDir == null) ? context.getCacheDir() : externalCacheDir;

        return new File(downloadRootDir, Constants.DOWNLOAD_DIR);
    }

    static public File getLandscapeDownloadDir(Context context, String landscapeId) {
        File downloadRootDir = getDownloadDir(context);
        return new File(downloadRootDir, landscapeId);
    }

    @Override
    public String toString() {
        String url = myUrl.toString();
        String s = url;
        // For image parts only the file name is shown, so a url ending in "/parts/sky.png" prints
        // "sky.png"; other urls print in full.
        if (s.endsWith(".png") || s.endsWith(".jpg")) {
            int p = url.lastIndexOf("/");
            s = url.substring(p + 1);
        }
        return super.toString() + ", resource=" + s;
    }

    /**
     * Null until the cached or downloaded file is in place; it is set just before done() is
     * posted.
     */
    public Uri getLocalUri() {
        return myResult;
    }

}
