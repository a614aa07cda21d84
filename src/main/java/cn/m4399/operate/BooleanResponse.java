/*
 * Reads a server reply holding one boolean: the reply counts as successful when its "code" field
 * is present and non-empty, and parseBody stores "result", which defaults to false when absent.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class BooleanResponse implements ResponseParser {
    private boolean result;

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new OrderParser()
                .addNotEmpty("code")
                .check(body);
    }

    @Override
    public void parseBody(JSONObject body) {
        result = body.optBoolean("result");
    }

    public boolean getResult() {
        return result;
    }
}
