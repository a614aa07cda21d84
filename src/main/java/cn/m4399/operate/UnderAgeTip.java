package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The confirmation shown before an under-18 holder's id is submitted (label-index key
 * sdk_smrz_window_ok): a title, a content and two buttons (confirm, back).
 */
public class UnderAgeTip extends DialogButtons implements ResponseParser {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // The http code argument is not used; only the JSON decides success.
        return new OrderParser()
                .addValue(200, "code")
                .addNotEmpty("result")
                .check(json);
    }

    @Override
    public void parseBody(JSONObject json) {
        parse(json);
        // A missing title or content becomes "", not null.
        title = json.optString("title");
        content = json.optString("content");
    }
}
