/*
 * Builds a PopupWindow over the top activity's decor view and closes it by timer, by a
 * counting-down negative button or on click. The setters return this for chaining, and the ones
 * that look up child views must follow setView. One main-looper handler runs both the auto-close
 * task and the countdown. close cancels both, dismisses the window and forgets it, so a later show
 * can create a new one.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.ResUtils;

/**
 * A banner floating over the top activity, e.g. the login greeting, the screenshot share prompt
 * and the anti-addiction bubbles. Its view may hold a positive and a negative button
 * (ids m4399_ope_id_tv_positive, m4399_ope_id_tv_negative).
 */
public class Banner {
    private static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";
    private static final long SECOND = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so closeAfter can cancel the earlier pending close before posting
     * another.
     */
    private final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };
    private View view;
    private PopupWindow window;
    private int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private int animations;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int x;
    /**
     * The running countdown, kept so a new countdown or close can cancel it.
     */
    private Runnable countdown;

    public static Banner create() {
        return new Banner();
    }

    public Banner setView(View view) {
        this.view = view;
        return this;
    }

    public Banner setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public Banner setAnimations(int animations) {
        this.animations = animations;
        return this;
    }

    public Banner setWidth(int width) {
        this.width = width;
        return this;
    }

    public Banner setX(int x) {
        this.x = x;
        return this;
    }

    public Banner setClickListener(int viewId, View.OnClickListener listener) {
        // view must already be set; an id the view doesn't contain is ignored.
        View target = view.findViewById(viewId);
        if (target != null) target.setOnClickListener(listener);
        return this;
    }

    public Banner setPositiveListener(View.OnClickListener listener) {
        return setClickListener(ResUtils.id("m4399_ope_id_tv_positive"), listener);
    }

    public Banner setPositiveButton(CharSequence text, View.OnClickListener listener) {
        TextView positive = (TextView) view.findViewById(ResUtils.id("m4399_ope_id_tv_positive"));
        if (positive != null) {
            positive.setText(text);
            positive.setVisibility(View.VISIBLE);
            positive.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * The negative button closes the banner; when countClose is set each such close is counted
     * under KEY_CLOSE_COUNTER. The banner closes by itself after autoCloseMillis.
     */
    public Banner setNegativeCloseCounter(long autoCloseMillis, final boolean countClose) {
        setClickListener(ResUtils.id("m4399_ope_id_tv_negative"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countClose) {
                    // Reads the stored count, 0 when none, and saves it plus one.
                    PrefsStore.saveInt(CLOSE_COUNTER_KEY, PrefsStore.loadInt(CLOSE_COUNTER_KEY, 0) + 1);
                }
                close();
            }
        });
        // The timer starts now, whether or not the banner is showing yet.
        closeAfter(autoCloseMillis);
        return this;
    }

    /**
     * The negative button reads "text (Ns)", counts down each second and closes the banner at 0.
     */
    public Banner setNegativeCountdown(final CharSequence text, final long millis) {
        final TextView negative = (TextView) view.findViewById(ResUtils.id("m4399_ope_id_tv_negative"));
        if (negative == null) return this;
        negative.setVisibility(View.VISIBLE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Cancels an earlier countdown so two never tick on the same button.
        if (countdown != null) handler.removeCallbacks(countdown);
        countdown = new Runnable() {
            long left = millis;

            @Override
            public void run() {
                if (left <= 0) {
                    close();
                    return;
                }
                // Rounds the remaining time up to whole seconds. With millis 3500, left goes 3500,
                // 2500, 1500, 500 and the button reads 4s, 3s, 2s, 1s; on the next tick left is
                // -500 and the banner closes.
                negative.setText(text + " (" + (left + SECOND - 1) / SECOND + "s)");
                left -= SECOND;
                handler.postDelayed(this, SECOND);
            }
        };
        // The first tick runs at once, so the label is set before any delay.
        countdown.run();
        return this;
    }

    /**
     * Shows the banner and closes it after the given time.
     */
    public Banner enableAutoClose(long millis) {
        show(true);
        // The close is scheduled even when show found nothing to show.
        return closeAfter(millis);
    }

    public Banner closeAfter(long millis) {
        handler.removeCallbacks(closeTask);
        handler.postDelayed(closeTask, millis);
        return this;
    }

    /**
     * Shows the banner over the top activity; nothing happens without a live one.
     */
    public Banner show(boolean animate) {
        Activity activity = ActivityStack.getInstance().getActivity();
        // Does nothing without a view or a live top activity, and a banner already showing is not
        // shown twice.
        if (view == null || !ActivityUtils.isAlive(activity) || isShowing()) return this;
        window = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (animate && animations != 0) window.setAnimationStyle(animations);
        // x shifts the banner horizontally relative to the gravity; the vertical offset is always
        // 0.
        window.showAtLocation(activity.getWindow().getDecorView(), gravity, x, 0);
        return this;
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    public void close() {
        handler.removeCallbacks(closeTask);
        if (countdown != null) handler.removeCallbacks(countdown);
        if (isShowing()) {
            try {
                window.dismiss();
            } catch (Exception e) {
                // The activity's window may already be gone.
            }
        }
        // Cleared even after a failed dismiss, so isShowing turns false and show can create a new
        // window.
        window = null;
    }

    public void hide() {
        // Same as close; the window is not kept for reuse.
        close();
    }
}
