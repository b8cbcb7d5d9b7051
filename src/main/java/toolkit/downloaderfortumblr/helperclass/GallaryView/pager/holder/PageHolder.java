/*
 * Pairs a pager page's view with its position; GalleryPagerAdapter returns it as each page's key
 * object.
 */
package toolkit.downloaderfortumblr.helperclass.GallaryView.pager.holder;

import android.view.View;

/**
 * A live page of the gallery's pager: its view and its position.
 */
public class PageHolder {
    public final View view;
    public final int position;

    public PageHolder(View view, int position) {
        this.view = view;
        this.position = position;
    }
}
