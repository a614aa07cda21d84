package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.support.app.CutoutHelper;

/**
 * Window settings for full-screen pages and notched screens.
 */
public class DeviceUtils {
    /**
     * STICKY lets a swipe show the bars only briefly. The LAYOUT_* flags lay content out under the
     * bars, so it doesn't move when they appear.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Height of the notch last seen on a window of the SDK, 0 when none.
     */
    private static int notchHeight;

    /**
     * Makes the activity full screen: no status bar, hidden navigation bar, drawn into the notch.
     */
    public static void fullScreen(Activity activity) {
        if (!ActivityUtils.isAvailable(activity)) return;
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyToLayoutParams(window.getAttributes());
        // The cutout mode set on the attributes takes effect only once they are passed back here.
        window.setAttributes(window.getAttributes());
        window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        readNotch(window);
    }

    /**
     * Hides the system bars again on a full-screen activity, e.g. after it regains focus.
     */
    public static void applyToActivity(Activity activity) {
        if (!ActivityUtils.isAvailable(activity)) return;
        Window window = activity.getWindow();
        // Only windows that fullScreen marked get their bars hidden again, so other activities
        // keep their bars.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    public static void adjustActivityWindow(Activity activity) {
        if (!ActivityUtils.isAvailable(activity)) return;
        CutoutHelper.applyCutoutToActivity(activity);
        readNotch(activity.getWindow());
    }

    public static void adjustDialogWindow(Dialog dialog) {
        CutoutHelper.applyCutoutToDialog(dialog);
        // The cutout helper runs even without a window; only the notch read needs one.
        if (dialog.getWindow() != null) readNotch(dialog.getWindow());
    }

    /**
     * Lets the window draw into the notch on the short edges.
     */
    public static void applyToLayoutParams(WindowManager.LayoutParams params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    private static void readNotch(Window window) {
        // Cutouts exist from API 28 (P), so older systems keep a height of 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        // The insets are null until the decor view is attached. Until then, the height read
        // earlier stays.
        if (insets != null) notchHeight = heightOf(insets.getDisplayCutout());
    }

    private static int heightOf(DisplayCutout cutout) {
        if (cutout == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0;
        // Takes the largest safe inset of any edge, so a side notch in landscape counts too. For
        // example, top 80 and left 0 give 80.
        return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }

    /**
     * Reads the notch of the default display (API 29+), before any window of the SDK shows.
     */
    @SuppressWarnings("deprecation")
    public void updateNotchHeight() {
        // Display.getCutout exists only from API 29; earlier systems rely on the window reading.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) notchHeight = heightOf(wm.getDefaultDisplay().getCutout());
    }

    /**
     * Drops the notch read so far and the cutout mode set on the activity's window, for hosts
     * that lay out without them.
     */
    public static void clearLegacyData(Activity activity) {
        // Reset before the activity check, so the height is dropped even when the activity is
        // unavailable.
        notchHeight = 0;
        if (!ActivityUtils.isAvailable(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        activity.getWindow().setAttributes(lp);
    }

    public static int getNotchHeight() {
        return notchHeight;
    }

    /**
     * 0 on a screen without a notch; 1 when a notch shifts the layout.
     */
    public static int screenMode() {
        // Depends on the last notch seen, so it stays 0 until a window or updateNotchHeight has
        // found one.
        return notchHeight == 0 ? 0 : 1;
    }

    /**
     * The display rotation, one of Surface.ROTATION_*.
     */
    @SuppressWarnings("deprecation")
    public static int getRotation() {
        WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        // 0 is Surface.ROTATION_0, used when there is no window manager.
        return wm == null ? 0 : wm.getDefaultDisplay().getRotation();
    }

    public static int getStatusBarHeight(Context context) {
        int res = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform has no such dimen.
        return res == 0 ? 0 : context.getResources().getDimensionPixelSize(res);
    }
}
