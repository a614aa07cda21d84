/*
 * Drives FloatTouchHandler with synthetic touch events against a fake floating ball and checks
 * where the ball ends up and what it was told. The Ball fake applies setPosition as a delta and
 * logs callbacks as strings in events. It runs posted work on the main looper, so timed behaviour
 * such as the edge snap and slide happens only as advance steps the looper clock. Each touch
 * builds one MotionEvent that shares the gesture's down time and feeds it to the handler.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatTouchHandlerTest {
    private Ball ball;
    private FloatTouchHandler handler;
    private long downTime;

    @Before
    public void setUp() {
        ball = new Ball();
        handler = new FloatTouchHandler(ball);
    }

    @Test
    public void dragMovesBallOnlyPastTheSlopAndSnapsToTheNearEdgeOnRelease() {
        // The 2 px move stays inside the touch slop, so the ball keeps its starting x of 300.
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 502, 502);
        assertEquals(300, ball.x);
        touch(MotionEvent.ACTION_MOVE, 600, 650);
        // moved by the step from the last event, not from the down point
        assertEquals(398, ball.x);
        // Worked through: x is 300 + (600 - 502) = 398 and y is 500 + (650 - 502) = 648, and the
        // last logged position is that new spot.
        assertEquals(648, ball.y);
        assertEquals("398,648", ball.events.get(ball.events.size() - 1));

        // Release hides the ball; once the frame-paced posts run, x settles at 0, the left edge,
        // while y stays 648.
        touch(MotionEvent.ACTION_UP, 600, 650);
        assertTrue(ball.events.contains("hide"));
        advance(1000);
        assertEquals(0, ball.x);
        assertEquals(648, ball.y);
        assertTrue(ball.events.contains("recycle"));
        advance(3500);
        // slid half the ball past the edge
        assertEquals(-50, ball.x);
    }

    @Test
    public void tapOpensAndLongPressLocksTheBall() {
        // A tap with no move reports the ball as not expanded.
        touch(MotionEvent.ACTION_DOWN, 350, 550);
        touch(MotionEvent.ACTION_UP, 350, 550);
        assertEquals("tap:false", last("tap"));

        downTime = 0;
        // Holding the press for a second at the left edge expands the ball, and the tap after it
        // reports the ball as expanded.
        touch(MotionEvent.ACTION_DOWN, 10, 550);
        advance(1000);
        touch(MotionEvent.ACTION_UP, 10, 550);
        assertTrue(ball.events.contains("expanded:true"));
        touch(MotionEvent.ACTION_DOWN, 10, 550);
        touch(MotionEvent.ACTION_UP, 10, 550);
        assertEquals("tap:true", last("tap"));
    }

    @Test
    public void ballPastTheRightEdgeGetsAnOffsetInStepWithItsProgress() {
        // At x 900 the 100 px ball's right side meets the 1000 px screen edge, which the handler
        // marks as edge state 2 with no offset yet.
        handler.updateEdgeState(900, 500);
        assertEquals(2, handler.edgeState);
        assertEquals(0, handler.edgeOffset);
        // At 925 the ball is 25 px past the edge, half of half its size; the test expects progress
        // 0.5 and an offset of -45.
        handler.updateEdgeState(925, 500);
        assertEquals(-45, handler.edgeOffset);
        assertEquals(0.5f, handler.edgeProgress, 0.001f);
    }

    /**
     * Returns the latest logged event starting with prefix, or null when none has been logged.
     */
    private String last(String prefix) {
        String found = null;
        for (String e : ball.events) {
            if (e.startsWith(prefix)) {
                found = e;
            }
        }
        return found;
    }

    private void touch(int action, float x, float y) {
        // Every event in a gesture carries the time of its ACTION_DOWN, as MotionEvent expects,
        // while the event time is the current uptime.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        handler.onTouchEvent(event);
        // Hands the event back to the MotionEvent pool once the handler is done with it.
        event.recycle();
    }

    private static void advance(long millis) {
        // Steps the main looper in 16 ms slices, one frame each, so posts that schedule the next
        // frame run one after another instead of the clock jumping past them.
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A ball of 100 px on a 1000 x 2000 screen that records what the handler asks of it; a post
     * runs one frame later.
     */
    private static class Ball implements HostView {
        /**
         * All posts go through this main-thread handler, so only looper idling in the test runs
         * them.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        final List<String> events = new ArrayList<>();
        /**
         * Starting position of the ball's left and top; setPosition moves it by deltas, and
         * getLeftPx and getTopPx report the same values.
         */
        int x = 300;
        int y = 500;

        @Override public void setPosition(int dx, int dy) { x += dx; y += dy; }
        @Override public void onPositionChanged(int x, int y) { events.add(x + "," + y); }
        @Override public void onTapped(boolean expanded) { events.add("tap:" + expanded); }
        @Override public void setExpanded(boolean expanded) { events.add("expanded:" + expanded); }
        @Override public void hide() { events.add("hide"); }
        @Override public void recycle() { events.add("recycle"); }
        @Override public int getBallX() { return x; }
        @Override public int getBallY() { return y; }
        @Override public int getBallSize() { return 100; }
        @Override public int getScreenWidth() { return 1000; }
        @Override public int getScreenHeight() { return 2000; }
        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public boolean post(Runnable r) { return main.postDelayed(r, 16); }
        @Override public boolean postDelayed(Runnable r, long delay) { return main.postDelayed(r, delay); }
        @Override public boolean removeCallbacks(Runnable r) { main.removeCallbacks(r); return true; }
        @Override public void setIconAlpha(int alpha) { }
        @Override public void setBgColor(int color) { }
        @Override public void setSize(int pxWidth, int pxHeight) { }
        @Override public void setVisible(boolean visible) { }
        @Override public void setEnabledState(boolean enabled) { }
        @Override public void setCancelable(boolean cancelable) { }
        @Override public void setClickEnabled(boolean clickable) { }
        @Override public void show() { }
        @Override public int getState() { return 0; }
        @Override public int getTopPx() { return y; }
        @Override public int getLeftPx() { return x; }
        @Override public int getWidthPx() { return 100; }
        @Override public int getHeightPx() { return 100; }
    }
}
