package cn.m4399.operate;

import android.app.Activity;

/**
 * Host contract; start takes the activity, data, info and both callbacks together.
 */
public interface OperateHost {

    LoginState getState();

    void start(
            Activity activity,
            ClientConfig operateData,
            AuthUiConfig operateInfo,
            LoginListener operateProgressCallback,
            ListCallback operateCallback);

    void setMessage(String message);

    void handle(ResultCallback operateRes);

    /**
     * Like handle, but also receives the data the result belongs to.
     */
    void handleWith(ClientConfig operateData,ResultCallback operateRes);

    String getMessage();

    boolean isReady();
}
