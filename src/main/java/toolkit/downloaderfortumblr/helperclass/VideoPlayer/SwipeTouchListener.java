/*
 * Turns a raw touch stream into either a tap or a single-axis swipe for subclasses. A move becomes
 * a swipe once it travels more than 100 pixels from the down point. The first axis to pass that
 * threshold locks in, with horizontal checked first, and onSwipeStart fires once. Moves after that
 * report their distance from the point where the swipe locked, as a positive amount plus a
 * direction. Lifting the finger without a swipe gives onTap, while lifting or cancelling during a
 * swipe gives onSwipeEnd.
 */
package toolkit.downloaderfortumblr.helperclass.VideoPlayer;

import android.view.MotionEvent;
import android.view.View;

abstract class SwipeTouchListener implements View.OnTouchListener {

    /**
     * Package-private, unlike startY, so code in this package can read the horizontal down
     * position.
     */
    float startX;
    private float startY;

    // 0 = no swipe yet, 1 = horizontal swipe, 2 = vertical swipe
    private int swipeState;

    /**
     * Point where the swipe locked; once swipeState is non-zero, every later move measures its
     * delta from here.
     */
    private float anchorX;
    private float anchorY;

    @Override public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                swipeState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX;
                float deltaY;
                if (swipeState == 0) {
                    deltaX = event.getX() - startX;
                    deltaY = event.getY() - startY;
                } else {
                    deltaX = event.getX() - anchorX;
                    deltaY = event.getY() - anchorY;
                }
                // Example: a down at x=200 and a move to x=90 give deltaX -110, which passes 100,
                // so the swipe locks as LEFT.
                if (swipeState == 0 && Math.abs(deltaX) > 100) {
                    swipeState = 1;
                    anchorX = event.getX();
                    anchorY = event.getY();

                    if (deltaX > 0) {
                        this.onSwipeStart(Direction.RIGHT);
                    } else {
                        this.onSwipeStart(Direction.LEFT);
                    }
                } else if (swipeState == 0 && Math.abs(deltaY) > 100) {
                    swipeState = 2;
                    anchorX = event.getX();
                    anchorY = event.getY();

                    if (deltaY > 0) {
                        this.onSwipeStart(Direction.DOWN);
                    } else {
                        this.onSwipeStart(Direction.UP);
                    }
                }
                // The sign is folded into the direction, so the delta passed on is always
                // non-negative, and the direction can flip mid-swipe if the finger crosses back
                // over the anchor.
                if (swipeState == 1) {
                    if (deltaX > 0) {
                        this.onSwipeMove(Direction.RIGHT, deltaX);
                    } else {
                        this.onSwipeMove(Direction.LEFT, -deltaX);
                    }
                } else if (swipeState == 2) {
                    if (deltaY > 0) {
                        this.onSwipeMove(Direction.DOWN, deltaY);
                    } else {
                        this.onSwipeMove(Direction.UP, -deltaY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that never passed 100 pixels on either axis counts as a tap, even if
                // the finger moved a little.
                if (swipeState == 0) {
                    this.onTap();
                } else {
                    this.onSwipeEnd();
                    swipeState = 0;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never counts as a tap; only an active swipe is closed.
                if (swipeState != 0) {
                    this.onSwipeEnd();
                    swipeState = 0;
                }
                break;
        }
        // Consuming every event, including ACTION_DOWN, is what keeps the view receiving the rest
        // of the gesture.
        return true;
    }

    public abstract void onSwipeStart(Direction direction);

    public abstract void onSwipeMove(Direction direction, float delta);

    public abstract void onSwipeEnd();

    public abstract void onTap();

    enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

}
