/*
 * Holds the pager's maximum zoom, fixed at 4 with no setter.
 */
package toolkit.downloaderfortumblr.helperclass.GallaryView.settings;

/**
 * The page options the gallery's pager applies.
 */
public class Settings {

    private float maxZoom = 4f;

    public float getMaxZoom() {
        return maxZoom;
    }
}
