/*
 * Chooses how to load a landscape from its id: URLs and absolute paths get a
 * LandscapeFileLoadTask, and any other id gets a LandscapeClassLoadTask.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import rs.lib.util.UrlUtil;

import yo.lib.stage.YoStage;

public class LandscapeLoadTaskFactory {


    public static LandscapeLoadTask build(YoStage stage, final String id) {

        // id must be non-null, because startsWith on null throws NullPointerException.
        boolean isLocalFile = id.startsWith("/");
        Uri url = null;

        if (UrlUtil.isUrl(id)) {
            url = Uri.parse(id);
        }
        else if (isLocalFile) {
            url = Uri.parse("file://" + id);
        }

        return (url != null) ? new LandscapeFileLoadTask(stage, url) : new LandscapeClassLoadTask(stage ,id);
    }
}
