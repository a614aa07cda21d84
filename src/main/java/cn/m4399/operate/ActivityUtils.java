/*
 * Static checks used across the SDK: whether an activity is still usable, whether a network is
 * connected, which apps are installed, whether an intent can be resolved, and the screen size.
 * Several public methods are one-line aliases that return the result of isAvailable,
 * isNetworkAvailable, canResolve or isGameBoxInstalled. The network and intent checks go through
 * AppContext.getContext.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Checks on activities, the network and the apps installed beside the game.
 */
public class ActivityUtils {
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    private static final String GAME_BOX_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * True for a non-null activity that is neither finishing nor destroyed.
     */
    public static boolean isAvailable(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1). Below that, an activity
        // that is not finishing counts as available.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    public static boolean isActive(Activity activity) {
        return isAvailable(activity);
    }

    public static boolean isActivityAlive(Activity activity) {
        return isAvailable(activity);
    }

    public static boolean isAlive(Activity activity) {
        return isAvailable(activity);
    }

    public static boolean isValid(Activity activity) {
        return isAvailable(activity);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    /**
     * True when some activity answers the intent.
     */
    public static boolean canResolve(Intent intent) {
        return intent.resolveActivity(AppContext.getContext().getPackageManager()) != null;
    }

    public static boolean canHandle(Intent intent) {
        return canResolve(intent);
    }

    public static boolean canResolve(String action, String packageName) {
        // Setting the package limits resolution to activities of that one app, so another app
        // answering the same action does not count.
        return canResolve(new Intent(action).setPackage(packageName));
    }

    public static boolean isGameBoxInstalled() {
        return AppUtils.isInstalled(GAME_BOX_PACKAGE);
    }

    public static boolean isGameCenterInstalled() {
        return isGameBoxInstalled();
    }

    public static boolean isInstalled() {
        return isGameBoxInstalled();
    }

    /**
     * True when the game box is installed and takes its routing intents.
     */
    public static boolean isGameBoxMode() {
        // Stricter than isGameBoxInstalled: the app must also answer the ROUTER action that
        // ActionRouter sends.
        return canResolve(GAME_BOX_ROUTER, GAME_BOX_PACKAGE);
    }

    public static boolean isWeChatInstalled() {
        return AppUtils.isInstalled(WECHAT_PACKAGE);
    }

    /**
     * True on large and extra-large screens.
     */
    public static boolean isPad(Activity activity) {
        // A null activity falls back to the application context.
        Context context = activity != null ? activity : AppContext.getContext();
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked size is SMALL 1, NORMAL 2, LARGE 3 or XLARGE 4, so a normal phone screen (2)
        // gives false.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
