package cn.m4399.operate;

import android.content.Context;

/**
 * A config query; its result goes to a ResultCallback as (value, code), code 0 meaning success.
 */
class ConfigRequest {
    /**
     * The context is fixed when the request is constructed.
     */
    final Context context;

    ConfigRequest(Context context) {
        this.context = context;
    }

    interface ResultCallback {
        void onResult(String value, int code);
    }
}
