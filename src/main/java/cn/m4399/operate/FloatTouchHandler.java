/*
 * Handles touches on a floating ball view. Dragging moves it, taps and long presses are passed to
 * the view, and a release snaps it to a screen edge through a ScrollAnimator. onTouchEvent records
 * the down point and lets a GestureDetector spot taps and long presses. It then either consumes
 * the event or applies per-move deltas once the finger passes the touch slop. The expanded flag is
 * shared by the gesture callbacks, the touch path and the delayed task; it blocks dragging and
 * stops the delayed task from being posted. A release sets pendingSnap, so the view is recycled
 * when the following snap scroll ends.
 */
package cn.m4399.operate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class FloatTouchHandler implements ScrollAnimator.ScrollListener {
    /**
     * Delay before autoHideTask runs: 60 × 1000 ms, one minute.
     */
    private static final int HIDE_DELAY_MS = 60 * 1000;
    /**
     * Static, so each new handler overwrites it with the slop for its own view's context.
     */
    private static int touchSlop;

    private final HostView view;
    private final ScrollAnimator controller;
    /**
     * Raw screen point of the last ACTION_DOWN seen while collapsed; drag distance against
     * touchSlop is measured from here.
     */
    int downRawX;
    int downRawY;

    // 1 left, 2 right, 3 top, 4 bottom
    int edgeState = 1;
    /**
     * Set by updateEdgeState. The offset is scaled to 180 per radius at the top, 90 per radius at
     * the sides and stays 0 at the bottom; progress is how many radii the ball has passed the
     * edge.
     */
    int edgeOffset;
    float edgeProgress;

    private final GestureDetector gestureDetector;
    private int lastRawX;
    private int lastRawY;
    /**
     * Set by onSingleTapUp and cleared on each collapsed ACTION_DOWN. While it is true, the rest
     * of the gesture is consumed without dragging.
     */
    private boolean tapped;
    private boolean expanded;

    FloatTouchHandler(final HostView view) {
        this.view = view;
        controller = new ScrollAnimator(view, this);
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

        gestureDetector = new GestureDetector(
                view.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false still lets the detector track the gesture and fire its tap and
                // long-press callbacks.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!expanded) {
                    scheduleAutoHide();
                }

                // The tap reaches the view when expanded, or when the ball lies within the bounds
                // checked by isOutsideCenter.
                if (expanded || !isOutsideCenter()) {
                    view.onTapped(expanded);
                }
                tapped = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Each long press flips expanded; collapsing again lets scheduleAutoHide post the
                // delayed task.
                expanded = !expanded;
                view.setExpanded(expanded);

                scheduleAutoHide();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                return false;
            }
        });
    }

    /**
     * Always asks the controller to snap to an edge; the delayed task is posted only while
     * collapsed.
     */
    void scheduleAutoHide() {
        controller.snapToEdge();
        if (!expanded) {
            view.postDelayed(autoHideTask, HIDE_DELAY_MS);
        }
    }

    /**
     * Stops any running scroll and removes all pending postings of autoHideTask.
     */
    void cancelAutoHide() {
        controller.stop();
        view.removeCallbacks(autoHideTask);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Auto hide task and helper
    //
    ///////////////////////////////////////////////////////////////////////////

    private boolean isOutsideScreen() {
        // True when the ball is more than half a ball beyond any screen side. For size 80 and
        // width 1080, that means x below -40 or above 1120.
        final int ballOuterX = view.getBallX();
        final int ballOuterY = view.getBallY();
        final int halfWidth = view.getBallSize() / 2;
        return ballOuterX < -halfWidth
                || ballOuterX > view.getScreenWidth() + halfWidth
                || ballOuterY < -halfWidth
                || ballOuterY > view.getScreenHeight() + halfWidth;
    }

    private boolean isOutsideCenter() {
        final int ballOuterX = view.getBallX();
        final int ballOuterY = view.getBallY();
        // Uses a quarter of the size. For size 80 the quarter is 20, so x must stay within -20 to
        // width - 60 to count as inside.
        final int quarter = view.getBallSize() / 4;
        return ballOuterX < -quarter
                || ballOuterX > view.getScreenWidth() - 3 * quarter
                || ballOuterY < -quarter
                || ballOuterY > view.getScreenHeight() - 3 * quarter;
    }

    private final Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            // Runs one minute after scheduling and leaves the handler expanded, which makes
            // onTouchEvent consume later touches.
            expanded = true;
            view.setVisible(true);
            view.setPosition(0, 0);
        }
    };

    @Override
    public void onScrollEnd() {
        // Only the first scroll end after an ACTION_UP recycles the view; clearing the flag keeps
        // later scrolls from doing so.
        if (pendingSnap) {
            view.recycle();
            pendingSnap = false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Touch and move
    //
    ///////////////////////////////////////////////////////////////////////////

    private boolean pendingSnap;

    /**
     * Checks the top edge first, then the bottom, then the left, then the right. For example, with
     * size 60 (radius 30), a top of -15 gives state 3, offset -15 × 180 / 30 = -90 and progress
     * 0.5. The left edge counts only above five sixths of the screen height. If no edge matches,
     * edgeState keeps its previous value while offset and progress are reset to 0.
     */
    void updateEdgeState(int left, int top) {
        final int size = view.getBallSize();
        final int radius = size >> 1;
        edgeOffset = 0;
        edgeProgress = 0;

        if (top <= 0) {
            edgeState = 3;
            edgeOffset = (int) (top * 180f / radius);
            edgeProgress = Math.abs(edgeOffset / 180f);
        } else if (top >= view.getScreenHeight() - size) {
            edgeState = 4;
            edgeProgress = (top - view.getScreenHeight() + size) / (float) radius;
        } else if (left <= 0 && top < 5 * view.getScreenHeight() / 6) {
            edgeState = 1;
            edgeOffset = (int) (-left * 90f / radius);
            edgeProgress = Math.abs(edgeOffset / 90f);
        } else if (left >= view.getScreenWidth() - size) {
            edgeState = 2;
            // On the right, being 30 px past width - size with radius 30 gives offset -90 and
            // progress 1.0.
            edgeOffset = (int) ((left - view.getScreenWidth() + size) * -90f / radius);
            edgeProgress = (left - view.getScreenWidth() + size) / (float) radius;
        }
    }

    boolean onTouchEvent(MotionEvent event) {
        // Only a DOWN while collapsed cancels the pending task and any scroll and starts a new
        // drag; while expanded, the stored points are kept.
        if (!expanded && event.getAction() == MotionEvent.ACTION_DOWN) {
            view.removeCallbacks(autoHideTask);
            controller.cancelScroll();
            view.setCancelable(false);

            downRawX = lastRawX = (int) event.getRawX();
            downRawY = lastRawY = (int) event.getRawY();
            tapped = false;
        }

        // The detector runs before the tapped check so that onSingleTapUp can set tapped during
        // this same event.
        gestureDetector.onTouchEvent(event);
        // A tap or an expanded state consumes the event without dragging
        tapped = tapped || expanded;
        if (tapped) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final int currentRawX = (int) event.getRawX();
            final int currentRawY = (int) event.getRawY();
            // Deltas are measured against the previous event, so each move shifts the ball by the
            // finger's step, not by its total travel.
            final int dx = currentRawX - lastRawX;
            final int dy = currentRawY - lastRawY;

            lastRawX = currentRawX;
            lastRawY = currentRawY;

            // Movement starts only once either axis is more than touchSlop from the down point.
            // With slop 24 and down at x 100, x 120 does not move the ball and x 130 does.
            boolean moved = Math.max(
                    Math.abs(currentRawX - downRawX), Math.abs(currentRawY - downRawY)
                                    ) > touchSlop;
            // Moves are skipped while the ball is outside isOutsideScreen's bounds, though
            // lastRawX and lastRawY still advance.
            if (moved && !isOutsideScreen()) {
                view.setPosition(dx, dy);

                final int x = view.getBallX();
                final int y = view.getBallY();
                view.onPositionChanged(x, y);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Marks the release so that onScrollEnd recycles the view after the snap started by
            // scheduleAutoHide.
            pendingSnap = true;
            view.hide();

            scheduleAutoHide();
        }
        return true;
    }
}
