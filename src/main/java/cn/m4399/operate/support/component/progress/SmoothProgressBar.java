/*
 * Draws a bar whose width is the progress as a share of the view's width. It moves to each new
 * value either at once or through a 200 ms integer animation that updates progress on every frame.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.ResUtils;

/**
 * Thin page-load bar: grows to the progress, smoothly if asked, and hides at 100.
 */
public class SmoothProgressBar extends View {
    private static final long ANIMATION_MS = 200;

    private final Paint paint = new Paint();
    private int progress;
    private ValueAnimator animator;

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ResUtils.getColor(ResUtils.color("m4399_color_primary")));
    }

    public int getProgress() {
        return progress;
    }

    public void changeProgress(int newProgress, boolean smooth) {
        // Values are clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        newProgress = Math.max(0, Math.min(100, newProgress));
        // Cancelling the previous animation stops its listener from writing older values over the
        // new target.
        if (animator != null) animator.cancel();
        // A new page starts again from its own progress.
        if (newProgress < progress) progress = 0;
        // At 100 the bar is hidden and its value is set directly, with no animation.
        setVisibility(newProgress >= 100 ? GONE : VISIBLE);
        if (!smooth || newProgress >= 100) {
            setProgress(newProgress);
            return;
        }
        // Animates from the current progress up to the target; the start is 0 after the reset
        // above.
        animator = ValueAnimator.ofInt(progress, newProgress);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setProgress(int value) {
        progress = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 400 px wide view at progress 25 fills 400 * 25 / 100 = 100 px.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
