/*
 * Two-step builder for Gallery: withGrid keeps the grid and its view provider, and withPager adds
 * the pager side and returns a Gallery with Integer positions. Code outside the package uses it
 * because Gallery's constructor is package-private.
 */
package toolkit.downloaderfortumblr.helperclass.GallaryView.transition;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import toolkit.downloaderfortumblr.helperclass.GallaryView.transition.provider.ViewProvider;

/**
 * Joins a grid and a full-screen pager into a Gallery: GalleryBuilder.withGrid(...).withPager(...).
 */
public class GalleryBuilder {

    private final RecyclerView grid;
    private final ViewProvider gridProvider;

    private GalleryBuilder(RecyclerView grid, ViewProvider gridProvider) {
        this.grid = grid;
        this.gridProvider = gridProvider;
    }

    public static GalleryBuilder withGrid(RecyclerView grid, ViewProvider gridProvider) {
        return new GalleryBuilder(grid, gridProvider);
    }

    public Gallery<Integer> withPager(ViewPager pager, ViewProvider pagerProvider) {
        return new Gallery<>(grid, gridProvider, pager, pagerProvider);
    }
}
