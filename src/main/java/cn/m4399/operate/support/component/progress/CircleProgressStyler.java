/*
 * Puts a self-animating arc drawable on an ImageView. apply creates the drawable with a colour and
 * a stroke width, sets it on the view and starts it. The drawable then redraws itself about every
 * 16 ms by rescheduling itself as a Runnable, until stop is called or it is hidden. Each draw
 * computes the arc angle from elapsed uptime, so the spin speed does not depend on how regularly
 * frames arrive.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import cn.m4399.operate.ResUtils;

/**
 * Puts a spinning circular progress drawable on an ImageView.
 */
public class CircleProgressStyler {

    /**
     * Spinner in the progress colour with the default stroke.
     */
    public static void apply(ImageView view) {
        apply(view, ResUtils.getColor(ResUtils.color("m4399_color_progress")), 0);
    }

    /**
     * @param strokeWidth stroke width in pixels; 0 or less takes a tenth of the view's size.
     */
    public static void apply(ImageView view, int color, int strokeWidth) {
        if (view == null) return;
        CircleDrawable drawable = new CircleDrawable(color, strokeWidth);
        // Setting the drawable first makes the view its callback. scheduleSelf in start goes
        // through that callback, so starting before this line would schedule nothing.
        view.setImageDrawable(drawable);
        drawable.start();
    }

    public static void style(ImageView view, int color, int strokeWidth) {
        apply(view, color, strokeWidth);
    }

    /**
     * Acts as its own frame tick: run invalidates the drawable and reschedules itself for as long
     * as running is true.
     */
    static class CircleDrawable extends Drawable implements Animatable, Runnable {
        private static final long FRAME_MS = 16;
        /**
         * 0.36 degrees per ms is 360 degrees per 1000 ms, which is one full turn per second.
         */
        private static final float DEGREES_PER_MS = 0.36f;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private final int strokeWidth;
        private long startTime;
        private boolean running;

        CircleDrawable(int color, int strokeWidth) {
            this.strokeWidth = strokeWidth;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // A width of 0 or less falls back to a tenth of the smaller side, with a floor of 1
            // px; for example, bounds of 48 x 60 give a 4.8 px stroke.
            float stroke = strokeWidth > 0 ? strokeWidth : Math.max(1f, Math.min(b.width(), b.height()) / 10f);
            paint.setStrokeWidth(stroke);
            // Insetting by the stroke keeps the round-capped stroke inside the bounds.
            arc.set(b.left + stroke, b.top + stroke, b.right - stroke, b.bottom - stroke);
            // Example: 2500 ms after start, 2500 * 0.36 = 900, and 900 % 360 = 180 degrees.
            float angle = ((SystemClock.uptimeMillis() - startTime) * DEGREES_PER_MS) % 360f;
            // The 270 degree sweep leaves a quarter-circle gap, which is what makes the rotation
            // visible.
            canvas.drawArc(arc, angle, 270f, false, paint);
        }

        @Override
        public void run() {
            // After stop clears running, a tick that is already queued ends here without
            // rescheduling.
            if (!running) return;
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }

        @Override
        public void start() {
            // Without this guard, a second start would queue a second tick chain and reset the
            // start time.
            if (running) return;
            running = true;
            startTime = SystemClock.uptimeMillis();
            scheduleSelf(this, startTime + FRAME_MS);
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            // Hiding stops the ticks. Showing restarts them when asked to, or when the visibility
            // actually changed.
            boolean changed = super.setVisible(visible, restart);
            if (!visible) stop();
            else if (restart || changed) start();
            return changed;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the arc covers only part of the bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
