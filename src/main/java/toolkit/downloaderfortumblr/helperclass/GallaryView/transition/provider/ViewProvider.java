/*
 * Maps a grid or pager position to the view that Gallery animates from or to.
 */
package toolkit.downloaderfortumblr.helperclass.GallaryView.transition.provider;

import android.view.View;

/**
 * Gives the view shown for an index, or null when no view is laid out there.
 */
public interface ViewProvider {
    View getView(int index);
}
