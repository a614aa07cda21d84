/*
 * Lays a draggable ball over the activity's decor view and shows bubble panels beside it, one at a
 * time. The ball sits at the decor's top-left and is placed only by translation, so its
 * translation is its screen position. Touches on the ball go to FloatTouchHandler, which moves it,
 * shows or hides the panel and reports taps through the BallView methods of HostView. Panels wait
 * in a queue; showPanel shows one at once only when none is on screen, and each dismissal shows
 * the next. hide() clears the queue and removes the ball.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * The floating ball window: a ball laid over the activity's decor view, moved by FloatTouchHandler
 * and ScrollAnimator through its HostView, and bubble panels shown beside it one at a time.
 */
class FloatingController {
    /**
     * Used when the builder's width and height are both 0 or less.
     */
    private static final int DEFAULT_SIZE_DP = 48;

    private final Activity activity;
    private final FloatPanel.PanelBuilder builder;
    private final int ballSize;
    private final BallView ball;
    private final FloatTouchHandler touchHandler;
    /**
     * Panels waiting to show, each with its confirm callback, which may be null.
     */
    private final LinkedList<Pair<FloatPanel.PanelConfig, FloatPanel.VoidCallback>> pending =
            new LinkedList<>();

    private FloatPanel.BoolCallback callback;
    /**
     * The panel on screen, or null when none shows; showPanel and placePanel test this.
     */
    private View panel;
    private View outside;

    FloatingController(FloatPanel.PanelBuilder builder) {
        this.builder = builder;
        this.activity = builder.activity;
        // The ball is square, using the larger side: setSize(40, 56) gives 56 dp, and setSize(0,
        // 0) gives 48 dp.
        int dp = Math.max(builder.width, builder.height);
        ballSize = ResUtils.dp(dp > 0 ? dp : DEFAULT_SIZE_DP);
        ball = new BallView(activity);
        touchHandler = new FloatTouchHandler(ball);
    }

    private ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Lays the ball at its starting edge, then snaps it there and lets it slide half away.
     */
    void start() {
        // Added with no translation; placeAtStart then moves it by translation alone.
        decor().addView(ball, new FrameLayout.LayoutParams(ballSize, ballSize, Gravity.START | Gravity.TOP));
        // BallView.post runs this on the next animation frame, once the decor may have a size;
        // before that, the screen size falls back to the display metrics.
        ball.post(new Runnable() {
            @Override
            public void run() {
                placeAtStart();
                touchHandler.scheduleAutoHide();
            }
        });
    }

    private void placeAtStart() {
        // The furthest translations that still keep the whole ball on screen.
        int width = ball.getScreenWidth() - ballSize;
        int height = ball.getScreenHeight() - ballSize;
        int vertical = builder.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // With an LTR direction, START and END become LEFT and RIGHT, so only LEFT, RIGHT and
        // CENTER_HORIZONTAL remain to compare.
        int horizontal = Gravity.getAbsoluteGravity(builder.gravity, View.LAYOUT_DIRECTION_LTR)
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Along a side edge the ball keeps out of the top and bottom sixths, which snap vertically.
        int y = vertical == Gravity.BOTTOM ? ball.getScreenHeight() * 5 / 6 - ballSize
                : vertical == Gravity.CENTER_VERTICAL ? height / 2 : ball.getScreenHeight() / 6;
        int x = horizontal == Gravity.RIGHT ? width
                : horizontal == Gravity.CENTER_HORIZONTAL ? width / 2 : 0;
        // The edge overrides one axis and the gravity keeps the other. With a 1080x1200 screen, a
        // 120 px ball, edge 2 and CENTER_HORIZONTAL, x is 960 / 2 = 480 and y is 0. With edge 0
        // and BOTTOM, y is 1000 - 120 = 880 and x is 0.
        switch (builder.edge) {
            case 1:
                x = width;
                break;
            case 2:
                y = 0;
                break;
            case 3:
                y = height;
                break;
            default:
                x = 0;
                break;
        }
        ball.setTranslationX(x);
        ball.setTranslationY(y);
    }

    void setCallback(FloatPanel.BoolCallback callback) {
        this.callback = callback;
    }

    /**
     * Shows a panel beside the ball, after those already waiting.
     */
    void showPanel(FloatPanel.PanelConfig config, FloatPanel.VoidCallback confirm) {
        pending.add(new Pair<>(config, confirm));
        // When a panel already shows, this one waits until dismissPanel calls showNext.
        if (panel == null) {
            showNext();
        }
    }

    void show(FloatPanel.PanelConfig config) {
        showPanel(config, null);
    }

    private void showNext() {
        final Pair<FloatPanel.PanelConfig, FloatPanel.VoidCallback> next = pending.poll();
        // A polled entry is used up even when this returns early, so a panel queued while the ball
        // is off the decor is not shown later.
        if (next == null || ball.getParent() == null) {
            return;
        }
        FloatPanel.PanelConfig config = next.first;
        // Cancelling and then scheduling restarts the handler's auto-hide from now.
        touchHandler.cancelAutoHide();
        touchHandler.scheduleAutoHide();

        // The outside view is added before the panel, so the panel lies above it and still gets
        // its own taps.
        if (config.touchOutside) {
            outside = new View(activity);
            outside.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismissPanel();
                    // Not consumed: the touch still reaches the game below.
                    return false;
                }
            });
            decor().addView(outside, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The decor is passed only so the layout's parameters are read; the panel is attached
        // below with its own size and gravity.
        panel = LayoutInflater.from(activity).inflate(ResUtils.layoutId("m4399_ope_fab_panel"), decor(), false);
        setText((TextView) panel.findViewById(ResUtils.viewId("m4399_ope_id_tv_fab_panel_title")), config.title);
        setText((TextView) panel.findViewById(ResUtils.viewId("m4399_ope_id_tv_fab_panel_message")), config.message);
        View close = panel.findViewById(ResUtils.viewId("m4399_ope_id_tv_fab_panel_close"));
        close.setVisibility(config.cancelable ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanel();
            }
        });
        panel.findViewById(ResUtils.viewId("m4399_ope_id_ll_fab_panel_body")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first can already show the next queued panel before onConfirm runs.
                dismissPanel();
                if (next.second != null) {
                    next.second.onConfirm();
                }
            }
        });
        // The panel has a fixed width of 220 dp, and its height follows its content.
        decor().addView(panel, new FrameLayout.LayoutParams(
                ResUtils.dp(220), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));
        // Posted so the panel has been measured before placePanel reads its width and height.
        panel.post(new Runnable() {
            @Override
            public void run() {
                placePanel();
            }
        });
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextHelper.isAllNotEmpty(text) ? View.VISIBLE : View.GONE);
    }

    /**
     * Beside the ball, on the side of the screen with more room.
     */
    private void placePanel() {
        // A posted placement may run after the panel was dismissed.
        if (panel == null) {
            return;
        }
        // The panel goes to the right of a ball on the left half and to the left otherwise. With a
        // 1080 px screen, a 144 px ball and a 660 px panel, a ball at x 0 gives 144, and a ball at
        // 936 gives 936 - 660 = 276. Both results are then clamped to the range 0 to 1080 - 660.
        int x = ball.getBallX() < ball.getScreenWidth() / 2
                ? ball.getBallX() + ballSize : ball.getBallX() - panel.getWidth();
        int y = Math.min(Math.max(ball.getBallY(), 0), Math.max(ball.getScreenHeight() - panel.getHeight(), 0));
        panel.setTranslationX(Math.min(Math.max(x, 0), Math.max(ball.getScreenWidth() - panel.getWidth(), 0)));
        panel.setTranslationY(y);
    }

    /**
     * Removes both views and moves on to the next queued panel, so panels chain one after another.
     */
    private void dismissPanel() {
        if (outside != null) {
            decor().removeView(outside);
            outside = null;
        }
        if (panel != null) {
            decor().removeView(panel);
            panel = null;
        }
        showNext();
    }

    /**
     * A locked ball carries a red dot until the user center opens.
     */
    void setLocked(boolean locked) {
        new ReadRecord().setLocked(locked);
        ball.dot.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    /**
     * Where the ball is on the screen: its left and top in px.
     */
    Pair<Integer, Integer> getPosition() {
        int[] location = new int[2];
        ball.getLocationOnScreen(location);
        return new Pair<>(location[0], location[1]);
    }

    /**
     * Closes the panel beside the ball and those waiting.
     */
    void hideViews() {
        // Cleared first so the showNext inside dismissPanel finds nothing to show.
        pending.clear();
        dismissPanel();
    }

    /**
     * Brings the ball back into full view.
     */
    void showViews() {
        ball.setVisibility(View.VISIBLE);
        touchHandler.cancelAutoHide();
        touchHandler.scheduleAutoHide();
    }

    /**
     * Takes the ball and its panels off the screen for good.
     */
    void hide() {
        // Stops the auto-hide before the ball leaves the decor view.
        touchHandler.cancelAutoHide();
        pending.clear();
        dismissPanel();
        // Once the ball has no parent, showNext returns at once for any later panel.
        decor().removeView(ball);
    }

    /**
     * The ball dims while the network assist's ping fails.
     */
    void setOpacity(int ping) {
        // Any ping result other than PING_FAILED shows the ball at full opacity.
        ball.setAlpha(ping == PingMonitor.PING_FAILED ? 0.5f : 1f);
    }

    /**
     * Stops the ball from sliding away, so a prompt beside it stays in reach.
     */
    void onPause() {
        touchHandler.cancelAutoHide();
    }

    @SuppressLint("ViewConstructor")
    private class BallView extends FrameLayout implements HostView {
        final ImageView icon;
        final View dot;
        private boolean expanded;

        BallView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(ResUtils.layoutId("m4399_ope_fab_ball"), this, true);
            icon = (ImageView) findViewById(ResUtils.viewId("m4399_ope_id_iv_fab_icon"));
            dot = findViewById(ResUtils.viewId("m4399_ope_id_v_fab_dot"));
        }

        /**
         * Runs on the next frame: ScrollAnimator posts itself again for each step of a slide.
         */
        @Override
        public boolean post(Runnable action) {
            // Returns true whether or not the action gets to run.
            postOnAnimation(action);
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return touchHandler.onTouchEvent(event);
        }

        @Override
        public void setBgColor(int color) {
            icon.setBackgroundColor(color);
        }

        @Override
        public void setSize(int pxWidth, int pxHeight) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = pxWidth;
            lp.height = pxHeight;
            setLayoutParams(lp);
        }

        /**
         * Moves the ball by the given offsets; a panel follows it.
         */
        @Override
        public void setPosition(int x, int y) {
            // The offsets are added to the current translation: a translation of 100 with x = -20
            // becomes 80.
            setTranslationX(getTranslationX() + x);
            setTranslationY(getTranslationY() + y);
        }

        @Override
        public void setVisible(boolean visible) {
            setVisibility(visible ? VISIBLE : GONE);
        }

        @Override
        public void setEnabledState(boolean enabled) {
            setEnabled(enabled);
        }

        @Override
        public void setCancelable(boolean cancelable) {
            ViewParent parent = getParent();
            if (parent != null) {
                // A ball that is not cancelable keeps the decor from taking over its touch stream.
                parent.requestDisallowInterceptTouchEvent(!cancelable);
            }
        }

        @Override
        public void setClickEnabled(boolean clickable) {
            setClickable(clickable);
        }

        /**
         * Brings back the panel hidden while the ball moved, at the ball's new place.
         */
        @Override
        public void show() {
            if (panel != null) {
                panel.setVisibility(VISIBLE);
                placePanel();
            }
        }

        @Override
        public void hide() {
            if (panel != null) {
                panel.setVisibility(INVISIBLE);
            }
        }

        /**
         * After a drag has snapped: the ball is pressed no more.
         */
        @Override
        public void recycle() {
            setPressed(false);
        }

        @Override
        public int getState() {
            // 1 while the ball is expanded, else 0.
            return expanded ? 1 : 0;
        }

        @Override
        public int getTopPx() {
            return getBallY();
        }

        @Override
        public int getLeftPx() {
            return getBallX();
        }

        @Override
        public int getWidthPx() {
            return getWidth();
        }

        @Override
        public int getHeightPx() {
            return getHeight();
        }

        @Override
        public int getBallX() {
            // The translation is the ball's left edge on screen, because the ball is laid out at
            // the decor's top-left.
            return (int) getTranslationX();
        }

        @Override
        public int getBallY() {
            return (int) getTranslationY();
        }

        @Override
        public int getBallSize() {
            return ballSize;
        }

        @Override
        public int getScreenWidth() {
            View parent = (View) getParent();
            // Before the decor has been laid out its width is 0, so the display width is used
            // instead.
            return parent != null && parent.getWidth() > 0
                    ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getScreenHeight() {
            View parent = (View) getParent();
            return parent != null && parent.getHeight() > 0
                    ? parent.getHeight() : getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        public void setIconAlpha(int alpha) {
            icon.setImageAlpha(alpha);
        }

        /**
         * An expanded ball is touch-locked: it shows faded and does not drag.
         */
        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
            icon.setAlpha(expanded ? 0.5f : 1f);
        }

        @Override
        public void onTapped(boolean expanded) {
            // The callback stays null until setCallback is called.
            if (callback != null) {
                callback.onChanged(expanded);
            }
        }

        @Override
        public void onPositionChanged(int x, int y) {
            // Keeps an open panel beside the ball while the handler moves it.
            placePanel();
        }
    }
}
