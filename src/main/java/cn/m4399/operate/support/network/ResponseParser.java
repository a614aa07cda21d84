package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * The parser for response which ready for response data.
 */
public interface ResponseParser {

    boolean isSuccess(int httpCode, JSONObject body);

    /**
     * Gets the "result" object when present, otherwise the whole response body.
     */
    void parseBody(JSONObject body);
}
