/*
 * WebView that acts as a nested-scrolling child, so a parent can take part of each vertical drag
 * before and after the page scrolls. Every constructor creates a NestedScrollingChildHelper, and
 * all nested-scrolling calls are delegated to it. onTouchEvent copies each event and starts a
 * vertical nested scroll on down. On each move it offers the delta to the parent first, passes the
 * shifted event to the WebView, then reports the rest. It stops the nested scroll on up or cancel.
 * totalScrollOffset accumulates how far the parent has shifted the view, so later events in the
 * same gesture are moved to match.
 */
package toolkit.downloaderfortumblr.helperclass.Webview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class SWebView extends WebView {

    /**
     * Raw y of the previous event, adjusted for parent shifts; each move's delta is computed
     * against it.
     */
    private int lastY;
    private int totalScrollOffset;
    /**
     * Filled by the helper with how far this view moved in its window during the last dispatch;
     * index 1 is the vertical shift.
     */
    private final int[] windowOffset = new int[ 2 ];
    /**
     * Filled by dispatchNestedPreScroll with the pixels the parent consumed; index 1 is vertical.
     */
    private final int[] consumedDelta = new int[ 2 ];
    private NestedScrollingChildHelper scrollingHelper;

    // Ctor as normal for WebView
    public SWebView(Context context) {
        super(context);
        // The helper must be assigned before setNestedScrollingEnabled, because that override
        // delegates to it.
        scrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public SWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public SWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollingHelper.isNestedScrollingEnabled();
    }

    // This method intercepts all touch events / motion events to be able to correctly
    // dispatch scrolling signals up the view hierarchy
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // Works on a copy, so the offsets applied below never alter the event the caller passed
        // in.
        MotionEvent ev = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(ev);

        if(action == MotionEvent.ACTION_DOWN) {
            // Also reset offset
            totalScrollOffset = 0;
        }

        // y is read before any offset is applied, so lastY and dy follow the finger's raw position
        // while the WebView sees the shifted one.
        final int y = (int) ev.getY();
        // Example: if the parent shifted the view by 30 px earlier in this gesture,
        // totalScrollOffset is 30 and every later event reaches the WebView shifted by 30 px.
        ev.offsetLocation(0, totalScrollOffset);

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // Pass on
                result = super.onTouchEvent(ev);
                // Remember initial position of Y
                lastY = y;
                // Declares a vertical-only nested scroll, so an accepting parent stays engaged for
                // the rest of the gesture.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pass on
                result = super.onTouchEvent(ev);
                stopNestedScroll();
                break;

            // dy is positive when the finger moves up: lastY 500 and y 460 give dy 40.
            case MotionEvent.ACTION_MOVE:
                // Find out how much the touch moved
                int dy = lastY - y;

                // Notify nested parent scroll views
                if(dispatchNestedPreScroll(0, dy, consumedDelta, windowOffset)) {
                    // Parent has consumed some of the delta
                    // Decrease the delta by the number of pixels the parent has consumed
                    dy -= consumedDelta[ 1 ];

                    // Bring the new lastY to account for the event of the parent
                    // shrinking or expanding the WebView
                    lastY = y - windowOffset[ 1 ];
                    // Also offset the event which will be sent to the WebView
                    ev.offsetLocation(0, -windowOffset[ 1 ]);
                    // Keep track of the offset
                    totalScrollOffset += windowOffset[ 1 ];
                }

                // Pass on
                result = super.onTouchEvent(ev);

                if(dispatchNestedScroll(0, windowOffset[ 1 ], 0, dy, windowOffset)) {
                    // The parent consumed some of the scrolling
                    // - this means we're at the top or at the bottom of
                    // the WebView vertical scroll range (depending on direction)
                    // Meaning we should modify the lastY
                    // This bit here is a little bit tricky - by amount of the windowOffset we set,
                    // we're affecting how many pixels less or more you need to scroll to reach the
                    // top or the bottom of the WebView. Additionally it also affects the place where
                    // you released into a fling or no fling action, thus I'm using another variable
                    // to keep track of how much we've modified the x and y values passed to the WebView
                    // - and later also involve this variable when further modifying and
                    // this prevents "snapping" of the View when you reach the bottom or the top
                    ev.offsetLocation(0, windowOffset[ 1 ]);
                    totalScrollOffset += windowOffset[ 1 ];
                    lastY -= windowOffset[ 1 ];
                }
                break;
        }

        // Only down, up, cancel and move reach super; other actions, such as extra pointers going
        // down, are not passed on and return false.
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        scrollingHelper.stopNestedScroll();
    }

}
