/*
 * Parses a popup response, accepted only when code is 200 and result is non-empty, then reads
 * content, id, last and transparency with defaults for absent fields.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class PopupConfig implements ResponseParser {
    // 弹窗内容
    public String content;
    // 弹窗ID
    public String popupId;
    public int last;
    // 透明度
    public float transparency = 0.6f;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return new OrderParser()
                .addValue(200, "code")
                .addNotEmpty("result")
                .check(json);
    }

    @Override
    public void parseBody(JSONObject jsonBody) {
        content = jsonBody.optString("content");
        popupId = jsonBody.optString("popup_id", "");
        last = jsonBody.optInt("last");
        // Transparency arrives as a string; an empty or absent value keeps the 0.6 default, and a
        // non-numeric one throws NumberFormatException.
        String value = jsonBody.optString("transparency");
        if (!TextUtils.isEmpty(value)) {
            transparency = Float.parseFloat(value);
        }
    }
}
