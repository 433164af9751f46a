/*
 * Keeps the app's settings as one JSON document on disk and maps its sections onto live model
 * objects: locations, favorite locations, unit system, landscapes and widgets. load reads the file
 * or a bundled asset, then pushes each section into its model, using built-in demo data where a
 * section is missing. Going the other way, doValidate copies the unit system and widgets back into
 * the data and starts an asynchronous save. A location-change listener rewrites the location
 * sections and deletes landscape files that nothing refers to any more. Most entry points throw
 * when called off the main thread, and one lazily created instance is shared.
 */
package yo.host.model.options;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDocument;
import rs.lib.json.JsonUtil;
import rs.lib.json.SaveTask;
import rs.lib.units.UnitManager;
import rs.lib.units.UnitSystem;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.UrlUtil;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.landscape.LandscapeRegistry;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.stage.landscape.FavoriteLandscapes;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapePartDownloadTask;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.stage.landscape.utils.LandscapePreferences;
import yo.wallpaper.model.options.WallpaperOptions;
import yo.widget.WidgetSettings;

public class Options extends JsonDocument {

    /**
     * Created on the first getInstance call; this class never resets it.
     */
    private static Options instance;
    /**
     * The save that is currently running, or null when none is; while it is set, save defers
     * instead of starting a second write.
     */
    private SaveTask saveTask;
    /**
     * Set when a save is requested while one is running; any number of such requests collapse into
     * a single follow-up save.
     */
    private boolean savePending;
    /**
     * Finish handler shared by every SaveTask. It clears saveTask first so that save can start
     * normally again. If savePending was set in the meantime, it starts one more task at once with
     * the data as it is now, so edits made during a write still reach the file. Example: three
     * save requests during one write lead to exactly one extra write.
     */
    private EventListener saveListener = new EventListener() {

        @MainThread
        @Override
        public void onEvent(Event event) {
            saveTask.onFinishSignal.remove(saveListener);
            saveTask = null;
            if(savePending) {
                savePending = false;
                saveTask = new SaveTask(filePath, getData());
                saveTask.onFinishSignal.add(saveListener);
                saveTask.start();
            }
        }
    };
    /**
     * Registered only by listenForChanges. On each location change it rebuilds the locations and
     * favoriteLocations sections, which also prunes unused landscape files, and then invalidates
     * the document. It throws if the event arrives off the main thread.
     */
    private EventListener locationChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (AppHost.getInstance().mainThreadController.getThread()!= Thread.currentThread()) {
                throw new RuntimeException("Not a main thread");
            }
            Options.getMainInstance().writeLocations();
            Options.getMainInstance().writeFavoriteLocations();
            Options.getMainInstance().invalidate();
        }
    };
    /**
     * Target of save and source for load. load throws when it is null, while save logs and skips,
     * so it must be set before either is called.
     */
    public String filePath = null;
    /**
     * When set, load reads this bundled asset instead of the file at filePath. filePath must still
     * be non-null, because load checks it first.
     */
    public String assetPath = null;

    /**
     * A second construction is only logged. The constructor never stores itself in instance, so
     * getInstance keeps returning the first object.
     */
    public Options() {
        if (instance != null) {
            Log2.severe("Options already created");
        }
    }

    @MainThread
    @Override
    protected void doValidate() {
        // Copies the live unit-system and widget state into the data before the save, so each save
        // written from here includes them. The location sections are not refreshed here;
        // writeLocations and writeFavoriteLocations handle them.
        if (Thread.currentThread()!= AppHost.getInstance().mainThreadController.getThread()){
            throw new RuntimeException("Not main thread");
        }
        writeSections();
        save();
    }

    @MainThread
    private void save() {
        if (Thread.currentThread() != AppHost.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        // Here a missing path is only logged, unlike in load, where it throws.
        if (this.filePath == null) {
            Log2.severe( "Options.save(), path missing, skipped");
            return;
        }
        // Only one write runs at a time; this request is remembered and replayed by saveListener
        // when the current write ends.
        if (saveTask !=null) {
            Log2.log("Options.save(), Attemt to save while saving");
            savePending = true;
            return;
        }
        saveTask = new SaveTask(filePath, getData());
        saveTask.onFinishSignal.add(saveListener);
        saveTask.start();
    }

    /**
     * Fills the document and then the models, and always returns null. If the file cannot be read
     * or parsed, jobj stays null and only defaults are applied, unless the Log2 debug flags turn
     * these failures into exceptions.
     */
    public Error load() {
        if (Thread.currentThread()!= AppHost.getInstance().mainThreadController.getThread()){
            throw new RuntimeException("Not main thread");
        }

        if (this.filePath == null)
        {
            throw new RuntimeException("Options.load(), path missing, skipped");
        }
        JSONObject jobj = null;
        if (this.assetPath != null) {
            try {
                // The whole asset is read in one call into a buffer sized by available() and
                // decoded as UTF-8. A parse error is only printed and leaves jobj null.
                InputStream is = AppHost.getInstance().getAssets().open(assetPath);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                String json = new String(buffer, "UTF-8");
                try {
                    jobj = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
                Log2.error(e);
            }
        }
        else {
            // If the main file is missing, a sibling with the suffix .oldFile is used when it
            // exists. Example: for /x/options.json the fallback is /x/options.json.oldFile.
            File file = new File(this.filePath);
            if (!file.exists()) {
                File fileOld = new File(this.filePath +".oldFile");
                if (fileOld.exists()) {
                    file = fileOld;
                }
            }
            String text = null;
            if(file.exists()) {
                try {
                    FileReader reader = new FileReader(file);
                    char[] chars = new char[(int)file.length()];
                    reader.read(chars);
                    text = new String(chars);
                    reader.close();
                }
                catch (FileNotFoundException e) {
                    // With Log2.debug set, a read failure is rethrown. Otherwise it is logged and
                    // text stays null.
                    if (Log2.debug) throw new RuntimeException(e);
                    Log2.error(e);
                }
                catch (IOException e) {
                    if (Log2.debug) throw new RuntimeException(e);
                    Log2.error(e);
                }
                // An empty file counts as having no data. It throws only when debug is on and
                // lenient is off; otherwise it just warns, and jobj stays null.
                if ("".equals(text))
                {
                    if (Log2.debug&&!Log2.lenient ) throw new RuntimeException("Options, text is \"\"\n");
                    Log2.warning("Options, text is \"\"\n");
                }
                else {
                    try {
                        jobj = new JSONObject(text);

                    }
                    catch (NullPointerException e) {
                        Log2.logDetail("Options read NPE", text);
                    }
                    catch (JSONException e) {
                        Log2.error(e);
                        Log2.logDetail("Options read, jsonException", text);
                    }
                }
            }
        }
        // Only parsed data is handed to read. readSections and apply run in every case, so with no
        // usable file each section below falls back to its built-in default.
        if (jobj != null) {
            read(jobj);
        }
        readSections();
        apply();
        return null;
    }

    /**
     * Must be called on its own after load. Until then, location changes are not written back into
     * this document.
     */
    public void listenForChanges() {
        HostModel hostModel = Host.getInstance().getHostModel();
        hostModel.getLocationManager().onChange.add(locationChangeListener);
    }


    /**
     * Order matters: locations enter LocationInfoCollection before the favorite list is read, and
     * that list refers to them by id. A JSONException skips the remaining steps and is logged, not
     * thrown.
     */
    private void readSections() {
        try {
            readLocations();
            readUnitSystem();
            readFavoriteLocations();
            readLandscapes();
            readWidgets();
        }
        catch (JSONException e) {
            Log2.severe(ExceptionUtil.stackTraceToString(e));
        }
    }
    /**
     * Only the unit system and widgets are written here. The location sections are written by
     * writeLocations and writeFavoriteLocations instead.
     */
    private void writeSections() {
        try {
            writeUnitSystem();
            writeWidgets();
        }
        catch (JSONException e) {
            Log2.severe(ExceptionUtil.stackTraceToString(e));
        }
    }


    /**
     * load locations
     * @throws JSONException
     */
    private void readLocations() throws JSONException {
        // Looks up the array under the path locations/location. When it is absent, six demo
        // locations, each with a landscape and server data, are parsed from the text below and
        // used instead.
        JSONArray locationsArray = JsonUtil.findArray(getData(), "locations/location");
        if (locationsArray == null) {
            // default demo locations
            JSONObject jobj = new JSONObject("{\n" +
                            "\t\t\"location\" :[\n" +
                            "\t\t{\n" +
                            "         \"landscape\": \"com.yowindow.town\",\n" +
                            "\t\t  \"demo\": \"true\",\n" +
                            "         \"server\": {\n" +
                            "             \"id\": \"gn:3067696\",\n" +
                            "             \"name\": \"Prague\",\n" +
                            "             \"path\": \"3077311/3067695/3067696\",\n" +
                            "             \"latitude\": \"50.09\",\n" +
                            "             \"longitude\": \"14.42\",\n" +
                            "             \"e_time_zone\": \"2:00\",\n" +
                            "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
                            "             \"icao\": \"LKKB\",\n" +
                            "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
                            "            }\n" +
                            "        },\n" +
                            "        {\n" +
                            "           \"landscape\": \"com.yowindow.airport\",\n" +
                            "\t\t    \"demo\": \"true\",\n" +
                            "\t\t    \"server\": {\n" +
                            "                \"id\": \"gn:5128581\",\n" +
                            "                \"name\": \"New York City\",\n" +
                            "                \"path\": \"6252001/5128638/5128581\",\n" +
                            "                \"latitude\": \"40.71\",\n" +
                            "                \"longitude\": \"-74.01\",\n" +
                            "                \"e_time_zone\": \"-5:00\",\n" +
                            "                \"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
                            "                \"icao\": \"KNYC\",\n" +
                            "                \"e_digest\": \"e9d8000d36815add5791c344fb185d57_-5:00\"\n" +
                            "            }\n" +
                            "        },\n" +
                            "         {\n" +
                            "             \"landscape\": \"com.yowindow.valley\",\n" +
                            "\t\t      \"demo\": \"true\",\n" +
                            "             \"server\": {\n" +
                            "                 \"id\": \"gn:2775220\",\n" +
                            "                 \"name\": \"Innsbruck\",\n" +
                            "                 \"path\": \"2782113/2763586/2775220\",\n" +
                            "                 \"latitude\": \"47.26\",\n" +
                            "                 \"longitude\": \"11.39\",\n" +
                            "                 \"e_time_zone\": \"2:00\",\n" +
                            "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
                            "                 \"icao\": \"LOWI\",\n" +
                            "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
                            "                 \"currentProviderId\": \"metar\",\n" +
                            "                 \"forecastProviderId\": \"yrno\"\n" +
                            "             }\n" +
                            "         },\n" +
                            "\n" +
                            "\n" +
                            "        {\n" +
                            "            \"landscape\": \"com.yowindow.oriental\",\n" +
                            "\t\t     \"demo\": \"true\",\n" +
                            "\t\t    \"server\": {\n" +
                            "                \"id\": \"gn:1850147\",\n" +
                            "                \"name\": \"Tokyo\",\n" +
                            "                \"path\": \"1861060/1850144/1850147\",\n" +
                            "                \"latitude\": \"35.61\",\n" +
                            "                \"longitude\": \"139.58\",\n" +
                            "                \"e_time_zone\": \"9:00\",\n" +
                            "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                            "                \"icao\": \"RJTT\",\n" +
                            "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
                            "            }\n" +
                            "        },\n" +
                            "        {\n" +
                            "            \"landscape\": \"com.yowindow.seaside\",\n" +
                            "\t\t     \"demo\": \"true\",\n" +
                            "\t\t    \"server\": {\n" +
                            "                \"id\": \"gn:5368361\",\n" +
                            "                \"name\": \"Los Angeles\",\n" +
                            "                \"path\": \"6252001/5332921/5368361\",\n" +
                            "                \"latitude\": \"34.05\",\n" +
                            "                \"longitude\": \"-118.24\",\n" +
                            "                \"e_time_zone\": \"-8:00\",\n" +
                            "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                            "                \"icao\": \"KCQT\",\n" +
                            "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
                            "            }\n" +
                            "        },\n" +
                            "        {\n" +
                            "            \"landscape\": \"com.yowindow.sky\",\n" +
                            "\t\t     \"demo\": \"true\",\n" +
                            "\t\t    \"server\": {\n" +
                            "                \"id\": \"gn:2643743\",\n" +
                            "                \"name\": \"London\",\n" +
                            "                \"path\": \"2635167/6269131/2643743\",\n" +
                            "                \"latitude\": \"51.51\",\n" +
                            "                \"longitude\": \"-0.13\",\n" +
                            "                \"e_time_zone\": \"0:00\",\n" +
                            "                \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
                            "                \"icao\": \"EGWU\",\n" +
                            "                \"e_digest\": \"6d5c97e2dbc14ce8d2ded40d15f923c3_0:00\"\n" +
                            "            }\n" +
                            "       }\n" +
                            "\t    ]\n" +
                            "       }");

            locationsArray = jobj.getJSONArray("location");
        }
        // Entries are matched by normalized id. An existing LocationInfo in the collection is
        // updated in place, while a new one is added only if its readJson returns true.
        boolean oxfordRead = false;
        for(int i = 0; i<locationsArray.length(); i++){
            JSONObject landscapeNode = locationsArray.getJSONObject(i);
            JSONObject locationNode = JsonUtil.getObject(landscapeNode, "server", false);
            String id = LocationUtil.normalizeId(JsonUtil.getString(locationNode, "id"));
            // Records whether the id used by the fallback entry below was among the stored
            // locations.
            if (ExceptionUtil.equal(id, "gn:2640729")){
                oxfordRead = true;
            }
            LocationInfo locationInfo = LocationInfoCollection.geti().get(id);
            boolean isNew = false;
            if (locationInfo == null){
                locationInfo = new LocationInfo(null);
                isNew = true;
            }
            if (locationInfo.readJson(landscapeNode) && isNew){
                LocationInfoCollection.geti().put(locationInfo);
            }
        }
        // the Oxford location is always added when it was not read
        if (!oxfordRead){
            // This built-in node must read correctly. A false result from readJson throws here,
            // whereas stored entries that fail are just left out.
            JSONObject landscapeNode = new JSONObject("" +
                    "        {\n" +
                    "            \"landscape\": \"com.yowindow.village\",\n" +
                    "\t\t    \"server\": {\n" +
                    "                \"id\": \"gn:2640729\",\n" +
                    "                \"name\": \"Oxford\",\n" +
                    "                \"path\": \"2635167/6269131/2640729\",\n" +
                    "                \"latitude\": \"51.75\",\n" +
                    "                \"longitude\": \"-1.26\",\n" +
                    "                \"e_time_zone\": \"01:00\",\n" +
                    "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
                    "                \"icao\": \"EGTK\",\n" +
                    "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
                    "            }\n" +
                    "        }\n" +
                    "\t    ]\n" +
                    "    }");
            LocationInfo locationInfo = new LocationInfo(null);
            if(!locationInfo.readJson(landscapeNode)){
                throw new RuntimeException("oxford data are broken");
            }
            LocationInfoCollection.geti().put(locationInfo);
        }
    }


    /**
     * Rebuilds the locations section from scratch: the old node is removed and a fresh array is
     * filled from collectLocationIds. Landscape files are pruned along the way, but using the ids
     * from cloneCollectedIds, not the set that gets written.
     */
    public void writeLocations(){
        HostModel hostModel = Host.getInstance().getHostModel();

        JsonUtil.removeNode(getData(), "locations");
        JSONObject jsonObj = new JSONObject();
        JsonUtil.putObject(getData(), "locations", jsonObj);
        JSONArray locationArray = new JSONArray();
        JsonUtil.putArray(jsonObj, "location", locationArray);

        HashSet<String> ids = collectLocationIds();

        Set<String> idsThatUseFile = LocationInfoCollection.geti().cloneCollectedIds();
        purgeLandscapeFiles(idsThatUseFile);
        purgeDownloadedLandscapes(idsThatUseFile);

        String homeId = hostModel.getLocationManager().getHomeId();
        boolean homeIdMissing = true;
        // The home id, compared exactly as the location manager returns it, must be among the
        // written ids and must have a LocationInfo; otherwise a RuntimeException is thrown. Other
        // ids without info are logged and left out of the array.
        for (String id : ids) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            if (homeId != null && ExceptionUtil.equal(homeId, id)) {
                homeIdMissing = false;
                if (info == null) {
                    throw new RuntimeException("no info for home id=" + homeId);
                }
            }
            if (info == null) {
                Log2.severe("writeLocationInfos(), LocationInfo missing, id=" + id);
                continue;
            }
            JSONObject json = new JSONObject();
            info.writeJson(json);
            locationArray.put(json);
        }
        if (homeId != null && homeIdMissing) {
            throw new RuntimeException("home id was not collected");
        }
    }

    /**
     * Deletes downloaded photo landscape directories that no given location and not the wallpaper
     * refers to, once they have gone unused for three days. Every id in ids must map to a
     * LocationInfo, since its landscape id is read without a null check.
     */
    private void purgeDownloadedLandscapes (Set<String> ids) {
        Context context = AppHost.getInstance().getContext();
        File downloadedLandscapesDir = LandscapePartDownloadTask.getDownloadDir(context);
        if (downloadedLandscapesDir == null || !downloadedLandscapesDir.exists()) return;
        final Set<String> landscapeIds = new HashSet<>();

        for (String id : ids) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            String landscapeId = info.getLandscapeId();
            // Only landscape ids starting with http count as downloaded. parseLandscapeId turns
            // each one into the directory name that the filter below compares against file names.
            if (landscapeId != null && !landscapeId.startsWith("com.yowindow") && landscapeId.startsWith("http"))
                landscapeIds.add(PhotoLandscape.parseLandscapeId(landscapeId));
        }
        String wallpaperLandscapeId = WallpaperOptions.getLandscapeId();

        if (!TextUtils.isEmpty(wallpaperLandscapeId) && !wallpaperLandscapeId.startsWith("com.yowindow") && wallpaperLandscapeId.startsWith("http")) {
            landscapeIds.add(PhotoLandscape.parseLandscapeId(wallpaperLandscapeId));
        }

        final LandscapePreferences pref = new LandscapePreferences(context);

        // unused landscape directories not used for 3 days
        File[] toRemove = downloadedLandscapesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File parent, String filename) {
                File landscapeDir = new File(parent, filename);
                if (landscapeDir.isDirectory() && !landscapeIds.contains(filename)) {
                    String landscapePath = landscapeDir.getAbsolutePath();
                    long lastUsed = pref.getLastUseTimestamp(landscapePath);
                    // Example: a last use two days ago gives 172,800,000 ms, below the 259,200,000
                    // ms limit, so the directory is kept; at three days or more it is selected for
                    // removal.
                    long inactive = System.currentTimeMillis() - lastUsed;
                    boolean expired = inactive >= TimeUnit.DAYS.toMillis(3);
                    return expired;
                }
                return false;
            }
        });

        // listFiles returns null when the directory cannot be listed, and then nothing is removed.
        if (toRemove != null){
            Log2.log("Options", "purgeUnusedDownloadedLandscapes: total to remove %d", toRemove.length);
            for (File landscapeDir : toRemove) {
                FileUtils.deleteRecursive(landscapeDir);
            }
        }
    }

    /**
     * Builds the union of the host model's location ids, the normalized home id and every
     * collection entry that has station info, a landscape id or a name. Entries with all three
     * null are skipped. Example: an entry with only a name is kept, while one with none of the
     * three is dropped. Being a HashSet, the result holds each id once.
     */
    public HashSet<String> collectLocationIds() {
        HostModel hostModel = Host.getInstance().getHostModel();
        HashSet<String> ids = hostModel.getLocationIds();
        String homeId = hostModel.getLocationManager().getHomeId();
        if (homeId != null) {
            ids.add(LocationUtil.normalizeId(homeId));
        }
        LocationInfoCollection collection = LocationInfoCollection.geti();
        for (Map.Entry<String, LocationInfo> entry : collection.getMap().entrySet()){
            String normalizedId = LocationUtil.normalizeId(entry.getKey());
            LocationInfo info = entry.getValue();
            if (info.getStationInfo() == null && info.getLandscapeId() == null && info.getName() == null) {
                continue;
            }
            if (ids.contains(normalizedId)) {
                continue;
            }
            ids.add(normalizedId);
        }
        return ids;

    }

    /**
     * Deletes files in the photo cache directory that are not the local photo of any given
     * location or of the wallpaper. A landscape id counts as local when it is a file URL or starts
     * with a slash, and every id in ids must map to a LocationInfo.
     */
    private void purgeLandscapeFiles(Set<String> ids) {
        final Set<String> landscapeFiles = new HashSet<String>();
        for (String id : ids) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            String landscapeId = info.getLandscapeId();
            if (TextUtils.isEmpty(landscapeId) || !(UrlUtil.isFileUrl(landscapeId) || landscapeId.startsWith("/"))) continue;
            if (UrlUtil.isFileUrl(landscapeId)) {
                landscapeId = landscapeId.replace("file://", "");
            }
            landscapeFiles.add(landscapeId);
        }
        String wallpaperLandscapeId = WallpaperOptions.getLandscapeId();

        if (!TextUtils.isEmpty(wallpaperLandscapeId) && (UrlUtil.isFileUrl(wallpaperLandscapeId) || wallpaperLandscapeId.startsWith("/"))) {
            landscapeFiles.add(wallpaperLandscapeId.replace("file://", ""));
        }
        Host host = Host.getInstance();
        PhotoIO photoIO = new PhotoIO(host);
        String cacheDirPath = photoIO.getCacheDirectoryPath(4);
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists()) return;

        // Every entry not in the set is deleted, with no age limit, unlike the downloaded
        // landscape directories.
        File[] toRemove = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !landscapeFiles.contains(file.getAbsolutePath());
            }
        });
        if (toRemove != null && toRemove.length > 0) {
            for (File removed : toRemove) {
                Log2.log("purging landscape, file: " + removed.getPath());
                removed.delete();
            }
        }

    }


    /**
     * write favorite locations
     */
    public void writeFavoriteLocations() {

        // Replaces the favoriteLocations node with a fresh object that the location manager fills.
        LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
        JsonUtil.removeNode(getData(), "favoriteLocations");
        JSONObject jsonObj = new JSONObject();
        JsonUtil.putObject(getData(), "favoriteLocations", jsonObj);
        locationManager.writeJson(jsonObj);
    }

    /**
     * load favorite locations
     * @throws JSONException
     */
    private void readFavoriteLocations() throws JSONException {

        // Without a stored node, the favorites default to the same six ids as the demo locations.
        // The default text uses unquoted keys, which org.json accepts. After apply, hasHomeId
        // records whether the manager ended up with a home id.
        HostModel hostModel = Host.getInstance().getHostModel();
        LocationManager locationManager = hostModel.getLocationManager();
        JSONObject jsonObj = (JSONObject) JsonUtil.getValue(getData(), "favoriteLocations");
        if (jsonObj == null) {
            jsonObj = new JSONObject("" +
                    "\t\t    {\t\t      location: [ \t\t\t\t" +
                    "{id:\"gn:3067696\"},\n" +
                    "\t\t\t\t" +
                    "{id:\"gn:5128581\"},\n" +
                    "\t\t\t\t" +
                    "{id:\"gn:2775220\"},\n" +
                    "\t\t\t  \t" +
                    "{ id:\"gn:1850147\"},\n" +
                    "\t\t\t  \t" +
                    "{ id:\"gn:5368361\"},\n" +
                    "\t\t      \t" +
                    "{ id:\"gn:2643743\"}\n" +
                    "\t\t\t\t]\n" +
                    "\t\t    }");
        }
        locationManager.readJson(jsonObj);
        locationManager.apply();
        String homeId = locationManager.getHomeId();
        hostModel.hasHomeId = homeId!=null;
    }

    private void readLandscapes() {

        // Favorites are rebuilt on every load: cleared, then refilled from the landscape registry.
        // Only the default id comes from the stored landscapes/primary value, which falls back to
        // com.yowindow.village.
        FavoriteLandscapes favoriteLandscapes = Host.getInstance().getHostModel().getFavoriteLandscapes();
        favoriteLandscapes.clear();

        addLandscapesFromAssets();
        JSONObject data = (JSONObject)JsonUtil.getValue(getInstance().getJson(), "landscapes");
        String defaultId = JsonUtil.getString(data, "primary", "com.yowindow.village");
        favoriteLandscapes.setDefaultId(defaultId);

        favoriteLandscapes.apply();
    }

    private void addLandscapesFromAssets(){

        FavoriteLandscapes favoriteLandscapes = Host.getInstance().getHostModel().getFavoriteLandscapes();
        // Each registry entry also registers its LandscapeInfo in the shared collection. Entries
        // for which createLandscapeInfo returns null are skipped entirely.
        for(LandscapeRegistry.LandscapeEntry assetLandscapeEntry : LandscapeRegistry.entries) {
            LandscapeInfo info = LandscapeRegistry.createLandscapeInfo("landscape",assetLandscapeEntry);
            if(info != null) {
                LandscapeInfoCollection.geti().put(info);
                favoriteLandscapes.add(info.getId());
            }
        }

    }


    private void readWidgets() throws JSONException {
        WidgetSettings widgetSettings = Host.getInstance().getHostModel().getWidgetSettings();
        // Widget settings keep their current values when the node is absent.
        JSONObject obj = (JSONObject)JsonUtil.getValue(getData(), "widgets");
        if (obj != null) widgetSettings.readJson(obj);
    }

    private void writeWidgets() throws JSONException {
        WidgetSettings widgetSettings= Host.getInstance().getHostModel().getWidgetSettings();
        // The node is replaced whole, so keys that the settings no longer write do not linger.
        JsonUtil.removeNode(getData(), "widgets");
        JSONObject obj = new JSONObject();
        getData().put("widgets", obj);
        widgetSettings.writeJson(obj);
    }

    /**
     * read unit system
     * @throws JSONException
     */
    private void readUnitSystem() throws JSONException {
        // The id is chosen in this order: the stored selected value, else the manager default, and
        // then us if no unit system matches. Example: a stored id that matches nothing is logged
        // and replaced by us.
        JSONObject jsonObj = JsonUtil.getObject(getData(), "unitSystem");
        String selected = null;
        if (jsonObj != null) {
            selected = JsonUtil.getString(jsonObj,"selected");
        }
        if (selected == null) {
            selected = UnitManager.getInstance().getDefaultId();
        }
        UnitSystem unitSystem = UnitManager.getInstance().findUnitSystem(selected);
        if (unitSystem == null) {
            Log2.severe("Unexpected unit system, id=" + selected);
            selected = "us";
            unitSystem = UnitManager.getInstance().findUnitSystem(selected);
        }
        // Only the custom system carries its own parameters, read from customUnitSystem. If that
        // node is missing, this is logged and the custom system keeps its current values.
        if (ExceptionUtil.equal(selected, "custom")) {
            JSONObject obj = JsonUtil.getObject(jsonObj, "customUnitSystem");
            if (obj == null) {
                Log2.severe("customUnitSystem node missing");
            } else {
                unitSystem.readJson(obj);
                unitSystem.apply();
            }
        }
        UnitManager.getInstance().select(selected);
    }

    /**
     * write unit system
     * @throws JSONException
     */
    private void writeUnitSystem() throws JSONException {
        // Creates the unitSystem node if needed and stores the current id. A customUnitSystem node
        // written earlier stays in place when another system is selected.
        JSONObject jsonObj = JsonUtil.getObject(getData(), "unitSystem", true);
        UnitSystem unitSystem = UnitManager.getInstance().getCurrentUnitSystem();
        String selected = unitSystem.getId();
        JsonUtil.putString(jsonObj, "selected", selected);
        if ("custom".equals(selected)) {
            JSONObject obj = JsonUtil.getObject(jsonObj, "customUnitSystem", true);
            unitSystem.writeJson(obj);
        }
    }

    @UiThread
    public static Options getMainInstance() {
        // Returns the same object as getInstance but throws off the main thread. The setters and
        // the location listener go through it.
        if (Thread.currentThread()!= AppHost.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        return getInstance();
    }

    /**
     * Creates the instance on first use. Only this method assigns the field, not the constructor.
     */
    public static Options getInstance() {
        if (instance == null) {
            instance = new Options();
        }
        return instance;
    }

    /**
     * Lets callers pick the check: true enforces the main thread, false skips it.
     */
    public static Options getInstanceChecked(boolean mainThread) {
        if (mainThread) {
            return getMainInstance();
        }
        else {
            return getInstance();
        }
    }



    @Override
    public String toString() {
        // Returns the document data as formatted JSON text.
        return JsonUtil.formatJson(getData());
    }
}
