/*
 * Sends fire-and-forget stat pings and holds event key strings grouped by feature: cdkey, updates
 * and activities. Each key is prefixed with the same dujia tag that the ping sends as its project
 * parameter.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

/*
 * 事件标识
 */
public class EventKeys {

	public static void reportMark(String mark) {
        // Builds a GET whose query carries the current time in milliseconds, the SDK version, the
        // game key, the device token and the given mark, then sends it asynchronously. The call
        // returns at once, and the callback ignores the response, so success and failure look the
        // same to the caller.
        HttpRequest2.get()
                .setUrl("https://stats.example/c.jpg")
                .addQueryParam("time", String.valueOf(System.currentTimeMillis()))
                .addQueryParam("sdk_version", ActivityStack.getVersion())
                .addQueryParam("project", "dujia")
                .addQueryParam("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .addQueryParam("mark", mark)
                .addQueryParam("udid", ActivityStack.getInstance().getDeviceToken())
                .addQueryParam("platform", "android")
                .executeAsync(new Callback<HttpResponse2>() {
                    @Override
                    public void onResult(Response2<HttpResponse2> response) {
                        // 上报结果无需处理
                    }
                });
    }

    // CDKEY
    public static final String CDKEY_YXH = "dujia-cdkey-yxh";
    public static final String CDKEY_JH = "dujia-cdkey-jh";
    // YXH 更新
    public static final String UPDATE_YXH_ACTION = "dujia-update-yxh-action";
    public static final String UPDATE_YXH_LABEL = "dujia-update-yxh-label";
    public static final String UPDATE_YXH_WAP_URL_NULL = "dujia-update-yxh-wap_url_null";
    // 网页更新
    public static final String UPDATE_WAP  = "dujia-update-wap";
    // 内更
    public static final String UPDATE_INSIDE_DOWNLOAD = "dujia-update-inside-download";
    public static final String UPDATE_INSIDE_INSTALL = "dujia-update-inside-install";
    public static final String UPDATE_GAME = "dujia-update-game";
    //运营活动
    public static final String ACTIVITY_YXH = "dujia-activity-yxh";
    public static final String ACTIVITY_WAP = "dujia-activity-wap";
}
