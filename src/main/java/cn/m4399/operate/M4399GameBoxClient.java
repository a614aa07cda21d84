/*
 * Initializes the SDK, setting the config before init reads it and then saving the game package
 * through CheckActions.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.pad.CheckActions;

public class M4399GameBoxClient {
    /**
     * Initializes the sdk, the listener must not be null.
     *
     * @param activity
     * @param config
     * @param listener
     */
    public static void init(final Activity activity, OperateConfig config, final OpeInitedListener listener) {
        // Checked first so a missing listener fails before any config is stored; the callback
        // reduces the result to a bare onInitFinished call.
        if (listener == null) {
            throw new IllegalArgumentException("OpeInitedListener must not be null");
        }

        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new InitCallback() {
            @Override
            public void onInitFinished(boolean ok, User currentUser) {
                listener.onInitFinished();
            }
        });
        CheckActions.saveGamePackage(activity);
    }
}
