/*
 * Watches one activity's content view for layout changes and the application's lifecycle
 * callbacks, and forwards size changes and the start, stop and destroy events of that one activity
 * to a single ActivityCallback. The constructor attaches both listeners at once. Destroying the
 * watched activity, or an explicit detach, removes them and drops the callback, and setCallback
 * re-attaches them if they were removed. Events for other activities, and events that arrive while
 * no callback is set, are ignored.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

/**
 * GUI layout observer
 */
class ActivityLayoutWatcher implements Application.ActivityLifecycleCallbacks,
        View.OnLayoutChangeListener {
    private final Activity activity;
    private final View contentView;
    /**
     * True while both listeners are registered, so setCallback does not register them a second
     * time.
     */
    private boolean attached;
    private ActivityCallback callback;

    ActivityLayoutWatcher(Activity host) {
        activity = host;
        contentView = activity.findViewById(android.R.id.content);
        attached = true;
        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Lifecycle callbacks arrive for every activity of the application, so an identity check
        // against the watched activity filters them.
        if (callback == null || activity != this.activity) return;
        callback.onStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (callback == null || activity != this.activity) return;
        callback.onStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity != this.activity) return;
        if (callback != null) callback.onDestroyed(activity);
        // After the destroy callback, if one is set, it unregisters itself and clears the callback,
        // so the destroyed activity is no longer referenced.
        detach();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout passes while the activity is finishing are not forwarded.
        if (callback == null || activity.isFinishing()) return;

        int width;
        int height;
        // Mode 0 reports the view's own size, and other modes report its right and bottom edges;
        // e.g. left 0, top 100, right 1080, bottom 1920 gives 1080 by 1820 in mode 0 and 1080 by
        // 1920 otherwise.
        if (DeviceUtils.screenMode() == 0) {
            width = right - left;
            height = bottom - top;
            callback.onSizeChanged(width, height);
        } else {
            width = right;
            height = bottom;
            callback.onSizeChanged(width, height);
        }
    }

    void setCallback(ActivityCallback callback) {
        this.callback = callback;
        // While attached this only swaps the callback; after detach it registers both listeners
        // again.
        if (attached) return;

        attached = true;
        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    void detach() {
        attached = false;
        callback = null;
        contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    interface ActivityCallback extends LayoutCallback {
        void onStopped(Activity act);

        void onDestroyed(Activity act);

        void onStarted(Activity act);
    }

    interface LayoutCallback {
        void onSizeChanged(int width, int height);
    }
}
