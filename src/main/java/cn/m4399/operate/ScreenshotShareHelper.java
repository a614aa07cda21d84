/*
 * Watches the MediaStore image collections for new screenshots and offers a share banner over the
 * top activity. registerScreenshotObserver creates an internal and an external ScreenshotObserver
 * that report through a main-thread handler, and the screenshot paths they send lead to
 * showShareBanner. The banner is skipped once the user has chosen never to be disturbed, an option
 * shown only after the close counter in PrefsStore reaches 3. Tapping the banner opens a
 * ScreenshotDialog for that screenshot. The observers live in a static field, so a later
 * registration from any instance first unregisters the previous pair.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import cn.m4399.operate.component.Banner;
import cn.m4399.operate.component.NavigationBars;

public class ScreenshotShareHelper {
    /**
     * PrefsStore key; once it is true, showShareBanner returns at once for every later screenshot.
     */
    public static final String NEVER_DISTURB_KEY = "KEY_NEVER_DISTURB";

    private ScreenshotDialog dialog;
    // The observers of the last registration; a new registration replaces them.
    private static ScreenshotObserver[] observers;

    /**
     * 注册系统截屏监听器，截屏后显示分享Banner
     *
     * @param activity 当前Activity
     */
    public void registerScreenshotObserver(final Activity activity) {
        // 监听用户截屏，弹出引导分享悬浮层
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only MSG_SCREENSHOT with a non-empty path under "CAPTURE_SCREEN_PATH_KEY" shows
                // the banner; every message still reaches the default handling.
                if (msg.what == ScreenshotObserver.MSG_SCREENSHOT) {
                    String screenshotPath =
                            msg.getData().getString("CAPTURE_SCREEN_PATH_KEY");
                    if (!TextUtils.isEmpty(screenshotPath)) {
                        // 显示用户截屏悬浮层引导分享
                        showShareBanner(screenshotPath);
                    }
                }
                super.handleMessage(msg);
            }
        };

        ScreenshotObserver internalObserver =
                new ScreenshotObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        ScreenshotObserver externalObserver =
                new ScreenshotObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);

        // If the activity is not alive, nothing is unregistered or registered, and the earlier
        // observers stay active.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        if (observers != null) {
            for (ScreenshotObserver observer : observers) {
                // The previous pair is removed first, so a single screenshot is not reported by
                // both old and new observers.
                activity.getContentResolver().unregisterContentObserver(observer);
            }
        }
        observers = new ScreenshotObserver[]{internalObserver, externalObserver};

        // From Android 10 (Q), changes to URIs under each collection are delivered too; on earlier
        // versions only the collection URIs themselves are watched.
        boolean notifyForDescendants = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                notifyForDescendants,
                internalObserver
        );
        activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                notifyForDescendants,
                externalObserver
        );
    }

    /**
     * 显示分享引导Banner
     *
     * @param screenshotPath 分享文件的截图路径
     */
    private void showShareBanner(final String screenshotPath) {
        final boolean shouldNeverDisturb = PrefsStore.loadBoolean(NEVER_DISTURB_KEY, false);
        if (shouldNeverDisturb) {
            return;
        }

        final Banner banner = Banner.create();

        // 关闭次数达到3次后才显示“不再打扰”
        final int visibility = PrefsStore.loadInt("KEY_CLOSE_COUNTER", 0)
                >= 3 ? View.VISIBLE : View.INVISIBLE;
        final View body = AppContext.inflate(ResUtils.getLayout("m4399_ope_banner_share_screenshot"));

        // Taken when the banner is built and used only for the horizontal offset; clicks look up
        // the top activity again.
        final Activity top = ActivityStack.getInstance().getTopActivity();

        // INVISIBLE rather than GONE keeps the space of the option and its divider, so the layout
        // size stays the same before and after three closes.
        body.findViewById(ResUtils.getId("m4399_ope_id_tv_never_disturb"))
                .setVisibility(visibility);
        body.findViewById(ResUtils.getId("m4399_ope_id_divider_h"))
                .setVisibility(visibility);

        banner.setView(body)
                .setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity alive = ActivityStack.getInstance().getTopActivity();
                        if (ActivityUtils.isAlive(alive)) {
                            // One dialog is kept per helper. A click while it shows reuses it;
                            // otherwise a new one takes this banner's screenshot and activity.
                            if (dialog == null || !dialog.isShowing()) {
                                // e.g. if a dialog is already showing, a tap keeps that dialog and
                                // only closes the banner, so the dialog keeps its earlier
                                // screenshot.
                                dialog = new ScreenshotDialog(alive, screenshotPath);
                            }
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                            // The banner closes only when a live top activity was found; otherwise
                            // the tap does nothing.
                            banner.close();
                        }
                    }
                })
                .setNegativeCloseCounter(3000L, true)
                // 不再打扰点击事件：记录。
                .setClickListener(
                        ResUtils.getId("m4399_ope_id_tv_never_disturb"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saved before closing, so every later screenshot is ignored from
                                // now on.
                                PrefsStore.saveBoolean(NEVER_DISTURB_KEY, true);
                                banner.close();
                            }
                        }
                )
                .setX(
                        OperateCenter.getInstance().getConfig().isPortrait() && DeviceUtils.getRotation() == Surface.ROTATION_0 ?
                                0 : NavigationBars.getNavigationBarHeight(false, top)
                )
                .show(true);
    }
}
