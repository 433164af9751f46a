/*
 * Loads a LandscapeInfo from a file URI on a new background thread and reports back through the
 * task's thread controller. doStart spawns the thread that runs load(). load() reads either the
 * landscape.ywlj json inside a directory or the first zip entry whose name ends in "ywlj", then
 * hands any error to loadFinished. loadFinished posts onLoadFinish, which finishes the task with
 * done() or errorFinish() unless it was cancelled. getResult() is only meaningful after done().
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.task.Task;
import rs.lib.util.ExceptionUtil;

import yo.lib.utils.IoUtils;

public class LandscapeInfoLoadTask extends Task {

    private LandscapeInfo myResult;
    private final Uri myUrl;

    /**
     * Rejecting a null url here lets load() read the scheme and path without a check.
     */
    public LandscapeInfoLoadTask(Uri url) {
        if (url == null) {
            throw new RuntimeException("url is null");
        }
        myUrl = url;
    }

    @Override
    protected void doStart() {
        // These shared counters are diagnostics only; onLoadFinish decrements runningThreads once
        // per finished load, and both counters appear in the out-of-memory message below.
        Log2.totalThreads++;
        Log2.runningThreads++;

        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    load();
                }
            }).start();
        }
        catch (OutOfMemoryError e) {
            String error = "Looks like too many download threads, running=" + Log2.runningThreads + ", total=" + Log2.totalThreads;
            throw new RuntimeException(error + "\ncaused by " + ExceptionUtil.stackTraceToString(e));
        }
    }

    private void load() {
        InputStream is = null;
        try {
            String scheme = myUrl.getScheme();
            // Only file URIs are handled; any other scheme, http included, ends in an error naming
            // the scheme and the url.
            if ("file".equals(scheme)) {
                String path = myUrl.getPath();
                File file = new File(path);
                File manifestFile;
                if (file.isDirectory()) {
                    // a directory holds the info as a plain json file
                    manifestFile = new File(path, "landscape.ywlj");
                    is = new FileInputStream(manifestFile);
                    myResult = LandscapeInfo.loadJson(myUrl.toString(), is);
                }
                else {
                    is = new FileInputStream(file);

                    ZipInputStream zis = new ZipInputStream(is);
                    is = zis;
                    while (true) {
                        ZipEntry ze = zis.getNextEntry();
                        if (ze == null) {
                            break;
                        }

                        String name = ze.getName();
                        // loadJson reads from zis while it is positioned at this entry, so it gets
                        // only that entry's bytes.
                        if (name.endsWith("ywlj")) {
                            myResult = LandscapeInfo.loadJson(myUrl.toString(), zis);
                            break;
                        }

                        zis.closeEntry();
                    }

                    // A zip with no entry ending in "ywlj" leaves myResult null and is reported as
                    // an error rather than as a null result.
                    if (myResult == null) {
                        loadFinished(new RsError("error", "Missing info zip entry"));
                        return;
                    }
                }
            }
            else {
                loadFinished(new RsError("error", "Unexpected scheme \"" + scheme + "\"\nurl: \"" + myUrl + "\""));
                return;
            }
        }
        catch (IOException e) {
            loadFinished(new RsError(e));
            return;
        }
        catch (JSONException | LandscapeInfo.LandscapeFormatException e) {
            loadFinished(new RsError(e));
            return;
        }
        finally {
            // In the zip case this is the ZipInputStream, which closes the file stream it wraps.
            IoUtils.closeSilently(is);
        }

        // Each early return above has already called loadFinished with an error, so reaching this
        // point means success.
        loadFinished(null);
    }

    private void loadFinished(final RsError error) {
        myThreadController.post(new Runnable() {

            @Override
            public void run() {
                onLoadFinish(error);
            }
        });
    }

    private void onLoadFinish(RsError error) {
        Log2.runningThreads--;
        // runningThreads is decremented before the cancel check, so a cancelled load still counts
        // as finished.
        if (myIsCancelled) {
            return;
        }

        if (error != null) {
            errorFinish(error);
            return;
        }

        done();
    }

    public LandscapeInfo getResult() {
        return myResult;
    }
}
