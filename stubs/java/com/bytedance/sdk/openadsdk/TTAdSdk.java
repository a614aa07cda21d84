package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the ByteDance ad SDK's entry class. Init answers through the callback: a failure
 * when the config has no app id, else success; the manager it hands out serves no ads.
 */
public class TTAdSdk {

    static final int ERROR_NO_APP_ID = 4000;
    private static final TTAdManager manager = new TTAdManager();

    public static TTAdManager getAdManager() {
        return manager;
    }

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        if (callback == null) {
            return;
        }
        if (config == null || TextUtils.isEmpty(config.appId)) {
            callback.fail(ERROR_NO_APP_ID, "app id is empty");
        } else {
            callback.success();
        }
    }

    public interface InitCallback {

        void success();

        void fail(int code, String msg);
    }
}
