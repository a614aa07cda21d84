/*
 * Stores the config on the OperateCenter singleton before init, which reads it back; the callback
 * drops the success flag and user, so listener only learns that init finished.
 */
package cn.m4399.operate;

import android.app.Activity;

public class AdGame {
    /**
     * @return The sdk version.
     */
    public static String getVersion() {
        return OperateCenter.getVersion();
    }

    public static void init(final Activity activity, OperateConfig config, final OpeInitedListener listener) {
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new InitCallback() {
            @Override
            public void onInitFinished(boolean ok, User currentUser) {
                listener.onInitFinished();
            }
        });
    }
}
