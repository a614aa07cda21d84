/*
 * Keeps the raw JSON body; a response counts as successful only when the status is 200 and the
 * body is not null.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class JsonResponse implements ResponseParser {
    private JSONObject json;

    @Override
    public void parseBody(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public boolean isSuccess(int i, JSONObject json) {
        return i == 200 && json != null;
    }
}
