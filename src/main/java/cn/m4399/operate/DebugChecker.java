/*
 * Reports whether the app's manifest marks it debuggable, reading the flag from PackageManager
 * once and caching it for the process.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * To check the application can be debuggable or not.
 */
public final class DebugChecker {
    private static Boolean cachedDebuggable;

    public static final boolean isDebuggable(Context context) {

        if (cachedDebuggable != null)
            return cachedDebuggable;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            cachedDebuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            return cachedDebuggable;
        } catch (Exception ignored) {
            return false;
        }
    }
}
