package yo.lib.system.gallery;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * A landscape file shown in the landscape gallery.
 */
public class LandscapeGalleryItem {
    private final LandscapeInfo myLandscapeInfo;

    public LandscapeGalleryItem(LandscapeInfo landscapeInfo, boolean local) {
        myLandscapeInfo = landscapeInfo;
    }

    /**
     * Fixed at construction; the gallery takes the picked file's local path from it.
     */
    public LandscapeInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }
}
