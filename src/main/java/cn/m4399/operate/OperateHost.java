package cn.m4399.operate;

import android.app.Activity;

/**
 * A carrier's one-key login; start takes the activity, config, page config and both callbacks
 * together.
 */
public interface OperateHost {

    LoginState getState();

    void start(
            Activity activity,
            ClientConfig config,
            AuthUiConfig pageConfig,
            LoginListener listener,
            ListCallback listCallback);

    void exchangeToken(String phone);

    void handle(ResultCallback callback);

    /**
     * Like handle, but also receives the config the result belongs to.
     */
    void handleWith(ClientConfig config,ResultCallback callback);

    String getCarrierName();

    boolean isReady();
}
