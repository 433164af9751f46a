/*
 * Builds the gallery's item list on a loader background thread. It scans one PhotoIO cache
 * directory, orders files newest first by modification time, and reads each ".yla" archive's
 * "landscape.ywlj" manifest into a LandscapeInfo. Each LandscapeInfo is wrapped in a
 * LandscapeGalleryItem marked non-local. Files that are not archives, lack the manifest, or fail
 * to open or parse are skipped one by one, so one bad file never empties the list.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;

import rs.lib.Log2;

import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.debug.DebugLog;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

public class LandscapeGalleryItemLoader
        extends AsyncTaskLoader<List<LandscapeGalleryItem>> {

    private static final String LOG_TAG = "LandscapeGalleryItemLoader";

    public LandscapeGalleryItemLoader(Context context) {
        super(context);
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        // Nothing is cached between starts, so every start rescans the directory.
        forceLoad();
    }

    /*
     * Do the long-running work in here
     */
    @Override
    public List<LandscapeGalleryItem> loadInBackground() {
        DebugLog.debug(LOG_TAG, "loadInBackground");
        PhotoIO photoIO = new PhotoIO(getContext());
        // Scans PhotoIO cache directory 1; every item built from it is marked non-local.
        final File cacheDirectory = new File(photoIO.getCacheDirectoryPath(1));
        List<LandscapeGalleryItem> list = loadItems(cacheDirectory, false);
        DebugLog.debug(LOG_TAG, "loadInBackground: finished %d items", list.size());
        return list;
    }

    private List<LandscapeGalleryItem> loadItems(File folder, boolean local) {
        List<LandscapeGalleryItem> items = new LinkedList<LandscapeGalleryItem>();
        List<File> incorrectFiles = new LinkedList<File>();
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing, is not a directory, or cannot be
        // read; the caller then gets an immutable empty list.
        if (files == null) {
            return Collections.emptyList();
        }
        DebugLog.debug(LOG_TAG, "loadItems: files %d", files.length);
        // Each timestamp is read once into a wrapper, so the sort compares fixed values instead of
        // querying the file system on every comparison.
        List<FileWrapper> filesWithDateList = new ArrayList<FileWrapper>(files.length);
        for (int i = 0; i < files.length; i++) {
            FileWrapper fileWithDate = new FileWrapper();
            fileWithDate.file = files[i];
            fileWithDate.lastModifiedDate = files[i].lastModified();
            filesWithDateList.add(fileWithDate);
        }
        Collections.sort(filesWithDateList, new Comparator<FileWrapper>() {
            @Override
            public int compare(FileWrapper fileWrapper1, FileWrapper fileWrapper2) {
                // Sorts descending: comparing a file modified at 100 with one at 200 returns 1, so
                // the one at 200 comes first.
                return fileWrapper1.lastModifiedDate < fileWrapper2.lastModifiedDate ? 1 : (fileWrapper1.lastModifiedDate ==  fileWrapper2.lastModifiedDate ? 0 : -1);
            }
        });
        for (FileWrapper fileWrapper : filesWithDateList) {
            File file = fileWrapper.file;
            DebugLog.debug(LOG_TAG, "loadItems: reading %s", file.getAbsolutePath());
            InputStream inJson = null;
            ZipFile zipFile = null;
            try {
                // Skipping here still runs finally, which handles the still-null stream and zip.
                if(!file.getName().endsWith(".yla")) {
                    continue;
                }
                zipFile = new ZipFile(file);
                String manifestName = "landscape.ywlj";
                ZipEntry entry = zipFile.getEntry(manifestName);
                if(entry != null) {
                    inJson = zipFile.getInputStream(entry);
                }else{
                    Log2.log("manifest missing, name="+file.getName()+", skipped");
                    continue;
                }
                if (inJson == null) {
                    DebugLog.debug(LOG_TAG, "loadItems: problem reading %s", manifestName);
                    continue;
                }
                LandscapeInfo landscapeInfo = LandscapeInfo.loadJson("file://" + file.getAbsolutePath(), inJson);
                LandscapeGalleryItem item = new LandscapeGalleryItem(landscapeInfo, local);
                items.add(item);
            } catch (IOException e) {
                DebugLog.debug(LOG_TAG, "loadItems: error %s", e);
                e.printStackTrace();
            } catch (JSONException e) {
                DebugLog.debug(LOG_TAG, "loadItems: error %s", e);
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(inJson);
                IoUtils.closeSilently(zipFile);
            }
        }
        for (File file : incorrectFiles) {
            if (file.delete()) {
                Log.d(getClass().getCanonicalName(), "Deleted malformed file: " + file);
            } else {
                Log.wtf(getClass().getCanonicalName(), "Can't delete file: " + file);
            }
        }
        return items;
    }

    /**
     * Pairs a file with the modification time captured before sorting.
     */
    private class FileWrapper {
        public File file;
        public long lastModifiedDate;
    }
}
