/*
 * Loads a photo landscape from a URI. doInit creates a PhotoLandscape for the URI, initializes it
 * against the stage, and adds its preload task as a non-progressable child task. It then publishes
 * the result in landscape.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import rs.lib.task.PreloadTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LandscapeFileLoadTask extends LandscapeLoadTask {
    private Uri myUrl;

    public LandscapeFileLoadTask(YoStage stage, Uri url) {
        super(stage, url.toString());
        myUrl = url;
        myName = "LandscapeFileLoadTask, uri:" + url;
    }

    @Override
    protected void doInit() {
        super.doInit();

        PreloadTask landLoadTask;

        PhotoLandscape landscape = new PhotoLandscape(myUrl);
        landscape.cleanInit(myYoStage);

        landLoadTask = landscape.createPreloadTask(myYoStage);
        landLoadTask.progressable = false;
        add(landLoadTask);

        this.landscape = landscape;
    }

}
