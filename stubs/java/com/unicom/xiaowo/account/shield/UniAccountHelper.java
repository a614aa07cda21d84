package com.unicom.xiaowo.account.shield;

import android.content.Context;

import com.unicom.xiaowo.account.shield.login.SdkLoader;

/**
 * Stand-in for the Unicom account "shield" SDK's front class: keeps the context and hands init and
 * pre-login to the first commit's SdkLoader.
 */
public class UniAccountHelper {

    private static final int DEFAULT_SIM = 0;
    private static final UniAccountHelper instance = new UniAccountHelper();

    private Context context;

    private UniAccountHelper() {
    }

    public static UniAccountHelper getInstance() {
        return instance;
    }

    public boolean init(Context context, String appId, String secret) {
        this.context = context == null ? null : context.getApplicationContext();
        return SdkLoader.getInstance().init(this.context, appId, secret);
    }

    /**
     * timeout: milliseconds.
     */
    public void login(int timeout, ResultListener listener) {
        SdkLoader.getInstance().requestToken(context, timeout, DEFAULT_SIM, listener);
    }
}
