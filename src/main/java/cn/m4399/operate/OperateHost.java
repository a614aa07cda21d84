package cn.m4399.operate;

import android.app.Activity;

/**
 * Host contract; start takes the activity, data, info and both callbacks together.
 */
public interface OperateHost {

    OperateState getState();

    void start(
            Activity activity,
            OperateData operateData,
            OperateInfo operateInfo,
            OperateProgressCallback operateProgressCallback,
            OperateCallback operateCallback);

    void setMessage(String message);

    void handle(OperateResult operateRes);

    /**
     * Like handle, but also receives the data the result belongs to.
     */
    void handleWith(OperateData operateData,OperateResult operateRes);

    String getMessage();

    boolean isReady();
}
