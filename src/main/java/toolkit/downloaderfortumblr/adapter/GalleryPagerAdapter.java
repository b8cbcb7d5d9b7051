/*
 * Builds the full-screen pages of the gallery's ViewPager from the same StoredPath list the grid
 * shows. Each page is a FrameLayout holding one PhotoView. instantiateItem stores a PageHolder per
 * position in a SparseArray, so callers can reach the live image through getPageHolder and
 * getPageView. setInteractive switches zooming on every live page and on pages made later.
 * getItemPosition makes the pager rebuild every page when the list changes.
 */
package toolkit.downloaderfortumblr.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import toolkit.downloaderfortumblr.helperclass.GallaryView.pager.holder.PageHolder;
import toolkit.downloaderfortumblr.helperclass.GallaryView.settings.Settings;
import toolkit.downloaderfortumblr.model.StoredPath;
import uk.co.senab.photoview.PhotoView;

/**
 * A full-screen page per photo of the shared list. Pages zoom, up to the settings' zoom, only while
 * the adapter is interactive.
 */
public class GalleryPagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<StoredPath> items;
    /**
     * Live pages by position: instantiateItem adds an entry and destroyItem drops it.
     */
    private final SparseArray<PageHolder> pages = new SparseArray<>();
    private Settings settings = new Settings();
    private boolean interactive = false;

    public GalleryPagerAdapter(ViewPager pager, Context context, ArrayList<StoredPath> items) {
        this.context = context;
        this.items = items;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        // Only pages in the SparseArray are updated here; pages made later read the interactive
        // field in instantiateItem.
        for (int i = 0; i < pages.size(); i++) {
            ((PhotoView) getPageView(pages.valueAt(i))).setZoomable(interactive);
        }
    }

    public PageHolder getPageHolder(int position) {
        return pages.get(position);
    }

    /**
     * Depends on the layout built in instantiateItem, where child 0 of the frame is the PhotoView.
     */
    public static View getPageView(PageHolder holder) {
        return ((ViewGroup) holder.view).getChildAt(0);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is a frame around the image, so the page transformer and the gallery's
        // transition move different views.
        FrameLayout page = new FrameLayout(context);
        PhotoView image = new PhotoView(context);
        // The maximum zoom is read when the page is made, so a later setSettings affects only new
        // pages.
        image.setMaximumScale(settings.getMaxZoom());
        image.setZoomable(interactive);
        page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        StoredPath item = items.get(position);
        // getMdPermission chooses between parsing the path as a content Uri and opening it as a
        // plain file, the same choice the grid makes.
        Object source = item.getMdPermission() ? Uri.parse(item.getPath()) : new File(item.getPath());
        Glide.with(context).load(source).dontAnimate().into(image);
        container.addView(page);
        PageHolder holder = new PageHolder(page, position);
        pages.put(position, holder);
        // The holder, not the view, is the page's key object; isViewFromObject and destroyItem
        // unwrap it.
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((PageHolder) object).view);
        // The entry is removed only if it is still this holder, so a newer page already stored at
        // the same position is kept.
        if (pages.get(position) == object) pages.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((PageHolder) object).view;
    }

    // Every page is rebuilt after a change of the list, so no page of a deleted photo stays.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
