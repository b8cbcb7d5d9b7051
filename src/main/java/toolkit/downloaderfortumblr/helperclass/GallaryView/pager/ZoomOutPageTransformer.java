/*
 * Scales and fades ViewPager pages by their distance from the current page.
 */
package toolkit.downloaderfortumblr.helperclass.GallaryView.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the pages beside the current one as they scroll away.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        // position is 0 for the current page, -1 and 1 for its neighbours at rest.
        float away = Math.min(1f, Math.abs(position));
        // Distance is capped at 1, so pages farther away keep the minimums. Position 0.4 gives
        // scale 0.94 and alpha 0.8; position 1 or beyond gives 0.85 and 0.5.
        float scale = 1f - (1f - MIN_SCALE) * away;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * away);
    }
}
