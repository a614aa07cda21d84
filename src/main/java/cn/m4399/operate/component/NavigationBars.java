package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowInsets;

/**
 * The system navigation bar: its height and whether it shows.
 */
public class NavigationBars {
    private static final int GESTURE_NAVIGATION_MODE = 2;

    /**
     * @param evenIfHidden false gives 0 while the bar is hidden
     */
    public static int getNavigationBarHeight(boolean evenIfHidden, Context context) {
        if (context == null || (!evenIfHidden && isNavigationHidden(context))) return 0;
        // Any orientation other than landscape, undefined included, uses the portrait dimension.
        boolean portrait = context.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        int res = context.getResources().getIdentifier(
                portrait ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
        // Systems without the resource give an identifier of 0, and the height is 0.
        return res == 0 ? 0 : context.getResources().getDimensionPixelSize(res);
    }

    /**
     * True when the user replaced the bar by gestures or hid it in the system settings.
     */
    public static boolean isNavigationHidden(Context context) {
        // Both settings read as 0 when they are absent, which counts as not hidden.
        if (Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0) {
            return true;
        }
        return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0)
                == GESTURE_NAVIGATION_MODE;
    }

    /**
     * True when the activity's window has a navigation bar inset.
     */
    public static boolean isNavigationBarVisible(Activity activity) {
        // getRootWindowInsets exists only from API 23, so older systems rely on the settings.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return activity != null && !isNavigationHidden(activity);
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // Insets are null before the decor view is attached. The settings decide then.
        if (insets == null) return !isNavigationHidden(activity);
        // The bar may sit at the bottom, right or left depending on rotation. Any of these stable
        // insets counts.
        return insets.getStableInsetBottom() > 0 || insets.getStableInsetRight() > 0
                || insets.getStableInsetLeft() > 0;
    }
}
