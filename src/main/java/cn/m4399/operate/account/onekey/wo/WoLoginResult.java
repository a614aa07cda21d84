/*
 * Parses an SDK login reply in JSON into a result code, a message and token fields, with toString
 * for logging. Unparseable input keeps resultCode 80104 and stores the JSON error message. A reply
 * that parses but has no resultCode gives 0.
 */
package cn.m4399.operate.account.onekey.wo;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class WoLoginResult {
    long resultCode = 80104L;
    String accessToken;
    private String traceId;
    private long expiresIn;
    private String resultMsg;

    private WoLoginResult() {
    }

    static WoLoginResult parse(String response) {
        final WoLoginResult result = new WoLoginResult();
        try {
            JSONObject json = new JSONObject(response);
            result.resultCode = json.optLong("resultCode");
            result.resultMsg = json.optString("resultMsg");

            // Token, trace id and expiry are read only when resultData is an object; otherwise
            // they stay null or 0.
            JSONObject data = json.optJSONObject("resultData");
            if (data != null) {
                result.accessToken = data.optString("access_token");
                result.traceId = data.optString("traceId");
                result.expiresIn = data.optLong("expires_in");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.resultMsg = e.getMessage();
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "WoLoginResult{"
                + "resultCode=" + resultCode
                + ", resultMsg='" + resultMsg + '\''
                + ", accessToken='" + accessToken + '\''
                + ", traceId='" + traceId + '\''
                + ", expiresIn=" + expiresIn
                + '}';
    }
}
