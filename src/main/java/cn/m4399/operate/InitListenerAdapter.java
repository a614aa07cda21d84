/*
 * Bridges the OperateCenter init callback to an ExclusiveAgent listener. When init finishes and
 * activation is enabled in config, it marks the SDK ready and, if a listener exists, posts
 * InitFinishedRunnable to the activity's UI thread.
 */
package cn.m4399.operate;

import android.app.Activity;

class InitListenerAdapter implements OperateCenter.OnInitGlobalListener {
    final SdkEntry sdk;
    final ExclusiveAgent.OnInitGlobalListener listener;
    final Activity activity;

    InitListenerAdapter(SdkEntry sdk, ExclusiveAgent.OnInitGlobalListener listener, Activity activity) {
        this.sdk = sdk;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onInitFinished(boolean isSuccess, User session) {
        // The isSuccess flag is not read; readiness depends only on canActivate.
        if (sdk.canActivate()) {
            SdkEntry.sdkReady.set(true);
            if (listener != null) {
                activity.runOnUiThread(new InitFinishedRunnable(this));
            }
        }
    }

    @Override
    public void onUserAccountLogout(boolean isSuccess) {
    }

    @Override
    public void onSwitchUserAccountFinished(boolean isSuccess, User session) {
    }
}
