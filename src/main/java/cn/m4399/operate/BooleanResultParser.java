/*
 * Treats a response as successful when OrderParser finds a "code" key, then keeps the body's
 * "result" flag for getResult, which is false when the key is absent.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public final class BooleanResultParser implements ResponseParser {
    private boolean result;

    @Override
    public boolean isSuccess(int i, JSONObject json) {
        return new OrderParser().addExists("code").check(json);
    }

    @Override
    public void parseBody(JSONObject json) {
        result = json.optBoolean("result");
    }

    public boolean getResult() {
        return result;
    }
}
