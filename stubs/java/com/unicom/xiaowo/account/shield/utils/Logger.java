package com.unicom.xiaowo.account.shield.utils;

import android.util.Log;

/**
 * Stand-in for the Unicom account "shield" SDK's logger: writes to logcat while enabled.
 */
public class Logger {

    private static final String TAG = "UniAccount";
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(String msg) {
        if (enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
