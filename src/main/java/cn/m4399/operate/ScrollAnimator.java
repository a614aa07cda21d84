package cn.m4399.operate;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Scrolls the floating icon to an edge, then half-hides it after a delay. The scroller works in
 * relative offsets from 0,0.
 */
class ScrollAnimator implements Runnable {
    private boolean started;
    private final Scroller scroller;
    private int lastX;
    private int lastY;
    private final HostView view;
    private boolean scrolling;
    // Edge the image sits at: 1 left, 2 right, 3 top, 4 bottom. Starts at the left edge.
    private int direction = 1;
    private final ScrollListener listener;

    // All time are in milliseconds.
    private static final int HIDE_DELAY_TIME = 3000;
    /**
     * Lower bound for any slide, so short moves stay visible.
     */
    private static final int MIN_TIME = 100;

    ScrollAnimator(HostView view, ScrollListener listener) {
        this.listener = listener;
        this.scroller =
                new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
        this.view = view;
    }

    private void hideDelayed() {
        cancelScroll();
        this.view.postDelayed(this.hideAction, HIDE_DELAY_TIME);
    }

    /**
     * Make the child image snap to the nearest edge and hide, or adjust the position if the child
     * would be completely out of the screen.
     */
    void snapToEdge() {
        // While snapping, parents may not cancel the move.
        view.setCancelable(false);

        final int halfWidth = view.getBallSize() / 2;
        final int x = view.getBallX();
        final int y = view.getBallY();
        final int width = view.getScreenWidth();
        final int height = view.getScreenHeight();
        int offsetX;

        // The top and bottom sixths of the area snap vertically, and everything else snaps left or
        // right by the horizontal midpoint.
        if ((y + halfWidth) < height / 6) {
            // Top edge
            this.direction = 3;
            // Keep the image inside the horizontal bounds.
            offsetX = 0;
            if (x < 0) {
                offsetX = -x;
            } else if (x > (width - halfWidth * 2)) {
                offsetX = (width - halfWidth * 2) - x;
            }
            startScroll(offsetX, -y, computeDuration(y));
        } else if ((y + halfWidth) > height * 5 / 6) {
            // Bottom edge
            this.direction = 4;
            // Keep the image inside the horizontal bounds.
            offsetX = 0;
            if (x < 0) {
                offsetX = -x;
            } else if (x > (width - halfWidth * 2)) {
                offsetX = (width - halfWidth * 2) - x;
            }
            startScroll(offsetX, (height - halfWidth * 2) - y, computeDuration(height - y));
        } else if (x < (width / 2)) {
            // Left edge
            this.direction = 1;
            startScroll(-x, 0, computeDuration(x));
        } else {
            // Right edge
            this.direction = 2;
            startScroll((width - halfWidth * 2) - x, 0, computeDuration(width - x));
        }
    }

    void cancelScroll() {
        this.view.removeCallbacks(hideAction);
        this.scroller.forceFinished(true);
        this.view.removeCallbacks(this);
    }

    void stop() {
        // The second removal repeats one already done by cancelScroll.
        cancelScroll();
        this.view.removeCallbacks(hideAction);
        this.started = false;
    }

    @Override
    public void run() {
        // Applies only the delta since the last frame, because setPosition takes a relative move.
        if (scroller.computeScrollOffset()) {
            int x = this.scroller.getCurrX();
            int y = this.scroller.getCurrY();
            this.view.setPosition(x - this.lastX, y - this.lastY);
            this.view.post(this);
            this.lastX = x;
            this.lastY = y;
        } else {
            this.view.removeCallbacks(this);
            // scrolling is true after a snap and false after the hide slide, so only a snap
            // schedules the hide.
            if (this.scrolling) {
                hideDelayed();
                this.listener.onScrollEnd();
            }

            view.show();
            if (!scrolling) {
                // Allow the parents to cancel the move request only if image will not
                // be hidden soon.
                view.setCancelable(true);
            }
        }
    }

    private final Runnable hideAction = new Runnable() {

        @Override
        public void run() {
            slideHalfOut();
        }
    };

    private static final int SLIDE_TIME = 250;
    // Duration of the slide that half-hides the view at the edge.
    private static final int HIDE_TIME = 100;
    private static final int HALF_SCREEN = 800;

    /**
     * Scales with distance: 800 px take 250 ms. For example 400 px gives 125 ms, and 200 px gives
     * the 100 ms floor.
     */
    private int computeDuration(int offset) {
        // Make the duration in a constrained range.
        return Math.max((int) (Math.abs(offset) * 1.0f / HALF_SCREEN * SLIDE_TIME), MIN_TIME);
    }

    private void startScroll(int offsetX, int offsetY, int duration) {
        // Resets the frame deltas, because the new scroll starts again at 0,0.
        if (!this.started) this.started = true;

        cancelScroll();
        this.scroller.startScroll(0, 0, offsetX, offsetY, duration);
        this.view.post(this);
        this.lastX = 0;
        this.lastY = 0;
        this.scrolling = true;
    }

    /**
     * Slides half the icon past its edge. Setting scrolling to false after startScroll means the
     * end of this slide does not hide again.
     */
    private void slideHalfOut() {
        this.view.setIconAlpha(255);
        int halfW = view.getBallSize() / 2;
        switch (this.direction) {
            case 1:
                startScroll(-halfW, 0, HIDE_TIME);
                break;
            case 2:
                startScroll(halfW, 0, HIDE_TIME);
                break;
            case 3:
                startScroll(0, -halfW, HIDE_TIME);
                break;
            case 4:
                startScroll(0, halfW, HIDE_TIME);
                break;
        }

        this.scrolling = false;
    }

    interface ScrollListener {
        void onScrollEnd();
    }
}
