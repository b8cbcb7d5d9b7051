/*
 * Moves between a RecyclerView grid and a ViewPager by driving a value between 0 and 1. openAt and
 * close set the target and call runTo, which either applies the end value at once or runs a
 * ValueAnimator whose updates go through apply. apply first reports the value to the listener. It
 * then scales and shifts the pager's current view so that it covers the grid cell of the same
 * position at 0 and rests in its own place at 1.
 */
package toolkit.downloaderfortumblr.helperclass.GallaryView.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import toolkit.downloaderfortumblr.helperclass.GallaryView.animation.listener.GalleryListener;
import toolkit.downloaderfortumblr.helperclass.GallaryView.transition.provider.ViewProvider;

/**
 * Runs the transition between a grid and a full-screen pager, 0 showing only the grid and 1 the
 * pager fully open. The page's image grows from the bounds of its grid cell.
 */
public class Gallery<ID extends Number> {

    private static final long DURATION = 300;

    private final RecyclerView grid;
    private final ViewProvider gridProvider;
    private final ViewPager pager;
    private final ViewProvider pagerProvider;
    private GalleryListener listener;
    private ValueAnimator animator;
    /**
     * The last applied value. A new animation starts from here, so a reversal midway continues
     * from where the view is.
     */
    private float transition = 0f;
    /**
     * The requested end value, set before any animation runs, so isClosed turns true as soon as
     * close is called.
     */
    private float target = 0f;

    Gallery(RecyclerView grid, ViewProvider gridProvider, ViewPager pager, ViewProvider pagerProvider) {
        this.grid = grid;
        this.gridProvider = gridProvider;
        this.pager = pager;
        this.pagerProvider = pagerProvider;
    }

    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }

    public boolean isClosed() {
        return target == 0f;
    }

    public void openAt(ID position, boolean animate) {
        // The page is switched without scrolling, so apply measures the view at the new position
        // from the first frame.
        pager.setCurrentItem(position.intValue(), false);
        runTo(1f, animate);
    }

    public void close(boolean animate) {
        // The grid is scrolled to the shown page first, so the grid provider can find a cell for
        // that position.
        grid.scrollToPosition(pager.getCurrentItem());
        runTo(0f, animate);
    }

    private void runTo(final float end, boolean animate) {
        target = end;
        // Cancelling sets the old animator's cancelled flag, so its end listener does not apply
        // the old end value over the new run.
        if (animator != null) animator.cancel();
        if (!animate) {
            apply(end, true);
            return;
        }
        animator = ValueAnimator.ofFloat(transition, end).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                apply((Float) animation.getAnimatedValue(), false);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Kept per animator and set on cancel, so only an animation that runs to its end
            // applies that end with settling true.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) apply(end, true);
            }
        });
        animator.start();
    }

    private void apply(float value, boolean settling) {
        transition = value;
        if (listener != null) listener.onTransitionProgress(value, settling);
        int position = pager.getCurrentItem();
        View from = gridProvider.getView(position);
        View to = pagerProvider.getView(position);
        // Without a pager view nothing moves, though the listener has already been told the value.
        if (to == null) return;
        float scaleX = 1f, scaleY = 1f, dx = 0f, dy = 0f;
        // Without a measured grid view the page keeps scale 1 and no shift, so it does not grow
        // from a cell.
        if (from != null && from.getWidth() > 0 && to.getWidth() > 0 && to.getHeight() > 0) {
            int[] fromAt = new int[2], toAt = new int[2];
            from.getLocationOnScreen(fromAt);
            to.getLocationOnScreen(toAt);
            scaleX = (float) from.getWidth() / to.getWidth();
            scaleY = (float) from.getHeight() / to.getHeight();
            // The page's current translation is removed so the offset is measured from its
            // untranslated place. A cell at x 100 and a page at screen x 40 with translation 40
            // give dx 100.
            dx = fromAt[0] - (toAt[0] - to.getTranslationX());
            dy = fromAt[1] - (toAt[1] - to.getTranslationY());
        }
        // Pivots at the top-left corner, so scaling keeps the corner fixed and the translation
        // alone places the view.
        to.setPivotX(0f);
        to.setPivotY(0f);
        // Interpolates linearly: with a cell-to-page ratio of 0.3, the scale is 0.3 at 0, 0.65 at
        // 0.5 and 1 at 1.
        to.setScaleX(scaleX + (1f - scaleX) * value);
        to.setScaleY(scaleY + (1f - scaleY) * value);
        to.setTranslationX(dx * (1f - value));
        to.setTranslationY(dy * (1f - value));
    }
}
