package cn.m4399.operate;

import android.content.Context;

import org.json.JSONException;

/**
 * Shows the toasts that messages ask for and hears how each ended: reportResult gets the message
 * id and a result code.
 */
abstract class ToastHost {
    final Context context;

    ToastHost(Context context) {
        this.context = context;
    }

    /**
     * ToastDismissTask passes ToastMessage.ClickType.DISMISSED as the code.
     */
    abstract void reportResult(String id, int code) throws JSONException;
}
