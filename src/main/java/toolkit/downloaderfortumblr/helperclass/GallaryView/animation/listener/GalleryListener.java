/*
 * Callback through which Gallery's apply reports every transition value, animated or immediate.
 */
package toolkit.downloaderfortumblr.helperclass.GallaryView.animation.listener;

/**
 * Told of every step of the gallery's transition: 0 shows only the grid, 1 the pager fully open.
 * settling is true when the transition has come to rest at its end.
 */
public interface GalleryListener {
    void onTransitionProgress(float transition, boolean settling);
}
