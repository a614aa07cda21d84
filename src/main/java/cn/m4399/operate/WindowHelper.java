package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.component.NavigationBars;

class WindowHelper {

    /**
     * Create-params for popup window.
     *
     * <li>If calls from activity, will use {@link WindowManager.LayoutParams#TYPE_APPLICATION}.
     * <li>Otherwise the window type depends on the api level (and on Xiaomi devices
     * before api 25), up to {@link WindowManager.LayoutParams#TYPE_APPLICATION_OVERLAY}
     * from Android 8.0.
     *
     * @param context To use for check the caller is an activity or not
     * @return Layout params for popup window.
     */
    static WindowManager.LayoutParams createWindowParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Not focusable and not touch-modal, so the window never takes key focus and touches
        // outside it reach the windows beneath.
        params.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // An activity context can use a plain application window, which needs no overlay
        // permission.
        if (context instanceof Activity) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            // Before KitKat this is TYPE_PHONE. From KitKat up to 7.1 it is TYPE_TOAST, except on
            // Xiaomi, which gets TYPE_PHONE. On 7.1 it is TYPE_PHONE. From 8.0 it is
            // TYPE_APPLICATION_OVERLAY, the only overlay type apps may use there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    params.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        }
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The timestamp gives each created window its own title.
        params.setTitle("GameAssistWindow:" + System.currentTimeMillis());

        // Runs last, so anything it sets overrides the values above.
        DeviceUtils.applyToLayoutParams(params);
        return params;
    }


    /**
     * Compute usable layout size of the window.
     *
     * @param ctx To use by Android
     * @return Usable window size, i.e. (width, height).
     */
    public static Pair<Integer, Integer> getUsableSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        int sbH = DeviceUtils.getStatusBarHeight(ctx);
        // Example: portrait, display height 2160, status bar 80 and real height 2340. Since 2340 >
        // 2240, a navigation bar is assumed.
        if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.P) {
            boolean hasNav = false;
            Point size = new Point();
            wm.getDefaultDisplay().getRealSize(size);
            // The real size exceeds the display size plus the status bar along the long side
            if (isPortrait) {
                hasNav = size.y > height + sbH;
            } else {
                hasNav = size.x > width + sbH;
            }
            boolean isNavHide = NavigationBars.isNavigationHidden(ctx);
            // Use the real screen size on notch devices, or when the navigation bar is hidden
            if (DeviceUtils.getNotchHeight() != 0 || (hasNav && isNavHide)) {
                width = size.x;
                height = size.y;
            }
            // On notch devices with a visible navigation bar, remove its size from the real size
            if (DeviceUtils.getNotchHeight() != 0) {
                // Continuing the example on a notch device with the bar shown: a 130-pixel bar
                // turns the real height of 2340 into 2210.
                if (hasNav && !isNavHide) {
                    if (isPortrait) {
                        height -= NavigationBars.getNavigationBarHeight(true, ctx);
                    } else {
                        width -= NavigationBars.getNavigationBarHeight(true, ctx);
                    }
                }
            }
        }
        // Tall-screen devices below Android P: subtract the status bar height
        if (isTallScreen(ctx) && DeviceInfo.sdkVersion < Build.VERSION_CODES.P) {
            // Example: 1080x2160 has ratio 2.0 and counts as tall, so in portrait the height loses
            // the status bar.
            if (isPortrait) {
                height -= sbH;
            } else {
                width -= sbH;
            }
        }
        return new Pair<>(width, height);
    }

    /**
     * Whether the device is a tall screen, i.e. aspect ratio of at least 1.97.
     *
     * @param ctx Context to use this device's screen property
     * @return Whether is tall devices
     */
    private static boolean isTallScreen(Context ctx) {
        // Always false below Lollipop, without reading the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return false;
        }
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        int width = point.x, height = point.y;
        float longer, shorter;
        if (width < height) {
            longer = height;
            shorter = width;
        } else {
            longer = width;
            shorter = height;
        }
        // Long side over short side, whatever the orientation: 2160/1080 = 2.0 is tall, while
        // 1920/1080 ≈ 1.78 is not.
        if (longer / shorter >= 1.97f) {
            return true;
        }
        return false;
    }
}
