/*
 * Shows a progress dialog for a popup configuration and dims the window by config.transparency.
 * The circular progress view is restyled whenever window focus changes, and each touch-down goes
 * to an optional listener. When config.last is not zero, the constructor starts a countdown that
 * stops itself and reports Response2.TIMEOUT to the callback once its elapsed time reaches the
 * listener's threshold. Dismissal waits 800 ms and stops the timer before closing.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.CountdownTimer;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.CircleProgressStyler;

class LoadingDialog extends ProgressDialog {
    private final PopupConfig config;
    private ImageView progressView;
    private CountdownTimer timer;
    private CountdownTimer.CountdownListener timerListener;
    private TouchListener touchListener;

    LoadingDialog(Activity activity, PopupConfig config, Callback<Void> callback) {
        super(activity, config.content);
        this.config = config;

        startTimer(callback);
    }

    /**
     * Stops and detaches the timer and nulls both references, so later calls do nothing.
     */
    private void dismissTimer() {
        if (timer != null && timerListener != null) {
            timer.stop();
            timer.removeTask(timerListener);
            timer = null;
            timerListener = null;
        }
    }

    @Override
    public void dismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissTimer();
                LoadingDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    protected void initViews() {
        super.initViews();
        progressView = (ImageView) findViewById(ResUtils.id("m4399_id_iv_cpb"));

        setDimAmount(config.transparency);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only touch-down events reach the listener; every event still gets the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        CircleProgressStyler.style(progressView, ResUtils.getColor(ResUtils.color("m4399_color_progress")),
                0);
    }

    private void setDimAmount(float alpha) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = alpha;
        window.setAttributes(params);
    }

    public LoadingDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }

    private void startTimer(final Callback<Void> callback) {
        // No timer is made when one already exists or config.last is 0.
        if (timer != null || config.last == 0) {
            return;
        }

        timer = new CountdownTimer(1);

        timerListener = new CountdownTimer.CountdownListener(config.last) {
            @Override
            public void onTick(boolean finished, long startSeconds, long elapsed, long remaining) {
                // The timer is stopped before the callback runs, so no further ticks follow the
                // timeout.
                if (elapsed >= threshold) {
                    dismissTimer();
                    callback.onResult(Response2.TIMEOUT);
                }
            }
        };
        timer.addTask(timerListener);
        timer.start();
    }
}
