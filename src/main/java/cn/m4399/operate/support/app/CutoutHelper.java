package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.ActivityUtils;

public class CutoutHelper {

    /**
     * Adapt the current dialog to the cutout screen.
     * <p>
     * Do nothing if the current dialog's window is not a fullscreen window or
     * if running in a SDK level < 28.
     * </p>
     *
     * @param dialog The dialog to adapt for the cutout screen.
     */
    public static void applyCutoutToDialog(Dialog dialog) {
        // Cutout modes need API 28, so older versions are left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Activity owner = dialog.getOwnerActivity();
            CutoutHelper.applyCutoutMode(dialog.getWindow(), isLandscape(owner));
        }
    }

    /**
     * Adapt the current activity to the cutout screen.
     * <p>
     * Do nothing if the current activity's window is not a fullscreen window
     * or if running in a SDK level < 28.
     * </p>
     *
     * @param activity The activity to adapt for the cutout screen.
     */
    public static void applyCutoutToActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutHelper.applyCutoutMode(activity.getWindow(), isLandscape(activity));
        }
    }

    /**
     * Apply the cutout mode of 'short edges' to the window if it is a
     * fullscreen window.
     *
     * @param window    The cutout mode will be applied to this window.
     * @param landscape Whether the layout flags should be set or cleared.
     */
    private static void applyCutoutMode(Window window, boolean landscape) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || window == null)
            return;
        // Only fullscreen themes are changed; other windows keep their cutout mode.
        if (!isFullscreenWindow(window)) return;

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);

        View decorView = window.getDecorView();
        // Landscape sets the stable and fullscreen layout flags, replacing any others; otherwise
        // only those two are cleared.
        if (landscape) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            int flags = decorView.getSystemUiVisibility();
            // Remove flags of LAYOUT_STABLE and LAYOUT_FULLSCREEN.
            flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            decorView.setSystemUiVisibility(flags);
        }
    }

    private static boolean isFullscreenWindow(Window window) {
        TypedValue typedValue = new TypedValue();
        window.getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowFullscreen}).getValue(0, typedValue);
        // A missing or non-boolean attribute counts as not fullscreen.
        if (typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            return typedValue.data != 0;
        }
        return false;
    }

    public static boolean isLandscape(Activity activity) {
        boolean landscape = false;
        // An unavailable activity returns false.
        if (ActivityUtils.isAvailable(activity)) {
            // From API 30 the display is read from the activity; earlier it comes from the window
            // manager.
            int rotation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                    activity.getDisplay().getRotation() :
                    activity.getWindowManager().getDefaultDisplay().getRotation();
            // True for a sideways rotation, or a requested landscape orientation.
            landscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
                    || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        return landscape;
    }
}
