/*
 * Parses the Telecom pre-login JSON into a code, message, number and operator. It turns the
 * relative lifetime into an absolute expiry so isValid can compare it with the clock.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Telecom SDK's pre-login answer: {result, msg, data{number, operatorType, expiredTime}}.
 * It holds for expiredTime seconds and only with result 0.
 */
class PreLoginResult {
    /**
     * This default stays when the text has no result or fails to parse, so such a result never
     * reads as 0.
     */
    long code = 80104L;
    String message;
    String mobile;
    String operatorType;
    /**
     * Without a data object this stays 0, so isValid is false.
     */
    private long expireTime;

    static PreLoginResult parse(String json) {
        PreLoginResult r = new PreLoginResult();
        try {
            JSONObject o = new JSONObject(json);
            r.code = o.optLong("result", 80104L);
            r.message = o.optString("msg");
            JSONObject data = o.optJSONObject("data");
            if (data != null) {
                r.mobile = data.optString("number");
                r.operatorType = data.optString("operatorType");
                // e.g. expiredTime 3600 read at time T gives T + 3,600,000 ms.
                r.expireTime = System.currentTimeMillis() + data.optLong("expiredTime") * 1000;
            }
        } catch (JSONException e) {
            // The code keeps its default, so the result is not valid.
            r.message = e.getMessage();
        }
        return r;
    }

    boolean isValid() {
        return code == 0 && System.currentTimeMillis() < expireTime;
    }
}
