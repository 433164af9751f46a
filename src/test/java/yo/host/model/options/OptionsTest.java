/*
 * Checks how Options saves and loads its JSON file. A value set through NotificationSettings,
 * GeneralPrefs, UnitManager or LocationManager must come back from a fresh Options loaded from the
 * same path. The previous ".oldFile" copy is read when the main file is gone, and an empty or
 * broken file gives the defaults. It also checks that writeLocations deletes photo-landscape files
 * that no location uses. Saves run asynchronously, so helpers poll the main looper until the file
 * exists, and an @After step lets any pending save finish.
 */
package yo.host.model.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.json.JsonUtil;
import rs.lib.units.UnitManager;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.skyeraser.core.PhotoIO;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Both fields refer to process-wide instances, so any change a test makes stays visible to
     * later tests unless it is overwritten.
     */
    private Options options = Options.getInstance();
    private LocationManager manager = Host.getInstance().getHostModel().getLocationManager();

    /**
     * Options lives as long as the process, longer than one test's main looper: a save left
     * unfinished here would keep every later one waiting.
     */
    @After
    public void finishSaves() throws Exception {
        // Ten rounds of idling with 20 ms sleeps, about 200 ms, give a pending save time to
        // finish.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void roundTrip() throws Exception {
        NotificationSettings.setEnabled(false);
        GeneralPrefs.setLaunchCount(5);
        UnitManager.getInstance().select("uk");
        manager.setHomeId("gn:2643743");
        manager.apply();
        // save deletes the file and waits for it to reappear, so every value set above has reached
        // the disk.
        save();

        // The in-memory values are changed after saving, so the assertions can only pass if reload
        // restores them from the file.
        manager.setHomeId(null);
        UnitManager.getInstance().select("us");
        // Loading is expected to push the unit system and home id back into the shared UnitManager
        // and LocationManager, as the assertions below show.
        JSONObject json = reload().getJson();
        // The fallback of true for "enable" means that a false here can only have come from the
        // file.
        assertFalse(JsonUtil.getBoolean(JsonUtil.getObject(json, "notification"), "enable", true));
        assertEquals(5, JsonUtil.getInt(JsonUtil.getObject(json, "general"), "launchCount", 0));
        assertEquals("uk", UnitManager.getInstance().getCurrentUnitSystem().getId());
        assertEquals("gn:2643743", manager.getHomeId());
    }

    @Test
    public void oldFileReadWhenFileIsGone() throws Exception {
        GeneralPrefs.setLaunchCount(3);
        save();
        // The file is renamed to its ".oldFile" name. Loading still yields launch count 3, read
        // from that copy.
        assertTrue(new File(options.filePath).renameTo(new File(options.filePath + ".oldFile")));
        assertEquals(3, JsonUtil.getInt(JsonUtil.getObject(reload().getJson(), "general"), "launchCount", 0));
    }

    @Test
    public void defaultsWhenEmptyOrUnreadable() throws Exception {
        // The first pass writes an empty file and the second writes invalid JSON. Setting a home
        // id first shows that loading resets it, leaving no home and the six default locations.
        for (String text : new String[] {"", "{broken"}) {
            manager.clear();
            manager.setHomeId("gn:2643743");
            write(text);
            reload();
            assertEquals(6, manager.getIds().size());
            assertEquals(null, manager.getHomeId());
        }
    }

    @Test
    public void photoLandscapeFilesNoLocationUsesArePurged() throws Exception {
        // The cache directory PhotoIO returns for argument 4 is created if needed, and two empty
        // .yla files are placed in it.
        File dir = new File(new PhotoIO(Host.getInstance()).getCacheDirectoryPath(4));
        dir.mkdirs();
        File used = new File(dir, "used.yla");
        File unused = new File(dir, "unused.yla");
        assertTrue(used.createNewFile() && unused.createNewFile());
        LocationInfo info = LocationInfoCollection.geti().get("gn:5128581");
        String landscapeId = info.getLandscapeId();
        info.setLandscapeId("file://" + used.getAbsolutePath());
        try {
            options.writeLocations();
        } finally {
            // LocationInfoCollection is shared, so the original landscape id is restored even if
            // writeLocations throws.
            info.setLandscapeId(landscapeId);
        }
        assertTrue(used.exists());
        assertFalse(unused.exists());
    }

    private Options reload() {
        // A new Options rather than the singleton, so nothing already in memory can satisfy the
        // assertions.
        Options fresh = new Options();
        fresh.filePath = options.filePath;
        fresh.load();
        return fresh;
    }

    private void save() throws Exception {
        File file = new File(options.filePath);
        // Deleting the file first turns its reappearance into the signal that the save has run.
        file.delete();
        options.invalidate();
        waitFor(file);
    }

    private void waitFor(File file) throws Exception {
        // Waits up to 500 rounds of 10 ms, about 5 s, for the file. The extra 50 ms and final idle
        // give the write time to finish after the file has been created.
        for (int i = 0; i < 500 && !file.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertTrue(file.exists());
    }

    private void write(String text) throws Exception {
        FileWriter writer = new FileWriter(options.filePath);
        writer.write(text);
        writer.close();
    }
}
