/*
 * Posts the device id and the current user's state to two endpoints. One fetches a notice and
 * parses the reply asynchronously into NoticeInfo for a callback. The other reports that a notice
 * should no longer be shown and ignores the reply.
 */
package cn.m4399.operate.account.notice;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class NoticeApi {
    // 关闭公告
    private static final String CLOSE_NOTICE_URL = "https://api.example/openapiv2/complaint-closeNotice.html";
    // 公告内容
    private static final String NOTICE_URL =
            "https://api.example/openapiv2/complaint-notice.html";

    /**
     * The notice id goes out as nid, and no parser or callback is attached. getUser() must return
     * a user because its state is read.
     */
    static void closeNotice(int id) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("state", ActivityStack.getInstance().getUser().state);
        params.put("nid", String.valueOf(id));
        // 此处不需要接收返回结果
        HttpRequest2.post().setUrl(CLOSE_NOTICE_URL).addBodyParams(params).execute();
    }

    static void fetchNotice(Callback<NoticeInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("state", ActivityStack.getInstance().getUser().state);

        HttpRequest2.post()
                .setUrl(NOTICE_URL)
                .addBodyParams(params)
                .executeAsync(NoticeInfo.class, callback);
    }

    static class NoticeInfo implements ResponseParser {

        int id;
        String title;
        String content;

        @Override
        public boolean isSuccess(int statusCode, JSONObject body) {
            // Success needs code 200 and a result key that is present and not JSON null; org.json
            // isNull is true both for a missing key and for a null value.
            return body.optInt("code") == 200 && !body.isNull("result");
        }

        @Override
        public void parseBody(JSONObject body) {
            // Missing fields fall back to the opt defaults: 0 for id, and an empty string for
            // title and content.
            id = body.optInt("id");
            title = body.optString("title");
            content = body.optString("content");
        }
    }
}
