package cn.m4399.operate;

import android.app.Activity;

/**
 * The activity OperateApi.startFlow starts the library on.
 */
public class FlowRequest {
    private final Activity activity;

    /**
     * The activity is fixed at construction.
     */
    public FlowRequest(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
