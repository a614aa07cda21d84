/*
 * Keeps a process-wide flag so the ad SDK is initialised at most once, and hands out its
 * TTAdManager afterwards. init must run before get, because get throws until the flag is set, and
 * repeat init calls are ignored.
 */
package com.ralvotix.config;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * 可以用一个单例来保存TTAdManager实例
 */
public class TTAdManagerHolder {

    private static boolean sInit;

    /**
     * Throws a RuntimeException when called before init instead of returning a manager from an SDK
     * that was never set up.
     */
    public static TTAdManager get() {
        if (!sInit) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context, TTAdSdk.InitCallback callback) {
        doInit(context, callback);
    }

    // 广告sdk的初始化操作，只执行一次
    private static void doInit(Context context, TTAdSdk.InitCallback callback) {
        if (!sInit) {
            TTAdSdk.init(context, buildConfig(context),callback);
            // The flag is set as soon as TTAdSdk.init returns, without waiting for the callback,
            // so get works from then on whatever the callback later reports.
            sInit = true;
        }
    }

    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId("")
                .useTextureView(true) //使用TextureView控件播放视频
                .appName("")
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .debug(false)
                .directDownloadNetworkType(4, 5) //允许直接下载的网络状态集合
                .supportMultiProcess(false) //是否支持多进程，true支持
                .needClearTaskReset()
                .build();
    }
}
