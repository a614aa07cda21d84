/*
 * Static helpers shared by the user center dialogs: dp-to-pixel conversion, a portrait check based
 * on the operate config, container padding chosen by orientation, and a close broadcast with its
 * matching filter. sendCloseBroadcast and createCloseFilter use the same action string, so
 * receivers registered with that filter get the broadcast.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ActivityUtils;

public class UserCenterHelper {
    /**
     * The host package name is joined directly to the suffix with no separator, which makes the
     * action specific to each host app.
     */
    private static final String closeAction =
            AppUtils.getApplicationInfo().packageName +
                    "close.user.center.html.dialog";

    public static int dp2px(int dp) {
        // Uses the display metrics of the SDK's resources and truncates to int; for example, 10 dp
        // at density 3.0 gives 30 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ResUtils.getResources().getDisplayMetrics());
    }

    /**
     * 当前屏幕是否为竖屏
     *
     * @return true 为竖屏
     */
    public static boolean isPortrait() {
        // Only the two portrait constants count as portrait, so any other configured orientation
        // takes the landscape path in applyPadding.
        int orientation = OperateCenter.getInstance().getConfig().getOrientation();
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public static void applyPadding(Activity activity, final View parentLayout, boolean setting) {
        // 容器消费点击事件
        parentLayout.findViewById(ResUtils.viewId("m4399_ope_id_ll_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

        // Padding is applied only when setting is false and the activity is alive. It is posted to
        // the decor view so that the view has been measured before its size is read.
        if (!setting && ActivityUtils.isAlive(activity)) {
            final boolean portrait = isPortrait();
            final View decorView = activity.getWindow().getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    int screenWidth = decorView.getMeasuredWidth();
                    int screenHeight = decorView.getMeasuredHeight();
                    // 自适应边距计算
                    int width = portrait ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);
                    int height = portrait ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);

                    // Width and height follow the configured orientation, not the measured shape.
                    // In landscape, a 2400x1080 decor gives left = 2400*7/16 = 1050 and padding
                    // (1050,0,0,0); in portrait, 1080x2400 gives top = 2400*3/16 = 450 and padding
                    // (0,450,0,0).
                    int left = width * 7 / 16;
                    int top = height * 3 / 16;
                    parentLayout.setPadding(portrait ? 0 : left, !portrait ? 0 : top, 0, 0);
                }
            });
        }
    }

    public static void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeAction));
    }

    public static IntentFilter createCloseFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(closeAction);
        return intentFilter;
    }
}
