/*
 * Holds a parsed SDK pre-login reply with the masked mobile number, access code and operator type,
 * plus a local expiry computed at parse time. isValid lets PreLoginHelper reuse a status instead
 * of asking the SDK again.
 */
package cn.m4399.operate.account.onekey.wo;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class WoPreLoginStatus {
    private static final int EXPIRE_SECONDS = 180;
    long resultCode = 80104L;
    String accessCode;
    String mobile;
    private String traceId;
    String resultMsg;
    String operatorType;
    private long expireTime;

    static WoPreLoginStatus parse(String response) {
        final WoPreLoginStatus result = new WoPreLoginStatus();
        try {
            JSONObject json = new JSONObject(response);
            result.resultCode = json.optLong("resultCode");
            result.resultMsg = json.optString("resultMsg");
            result.traceId = json.optString("traceId");
            result.operatorType = json.optString("operatorType");

            JSONObject data = json.optJSONObject("resultData");
            if (data != null) {
                result.accessCode = data.optString("accessCode");
                result.mobile = data.optString("mobile");
                // Expiry in seconds defaults to 180 when absent. For example, expires 120 gives an
                // expireTime 120000 ms after parsing.
                long expires = data.optLong("expires", EXPIRE_SECONDS);
                result.expireTime = System.currentTimeMillis() + expires * 1000;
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
        return "WoPreLoginStatus{"
                + "resultCode=" + resultCode
                + ", resultMsg='" + resultMsg + '\''
                + ", accessCode='" + accessCode + '\''
                + ", mobile='" + mobile + '\''
                + ", traceId='" + traceId + '\''
                + ", operatorType='" + operatorType + '\''
                + '}';
    }

    boolean isValid() {
        // Valid only with resultCode 0 and before expireTime. Without resultData, expireTime stays
        // 0, so such a status is never valid.
        return resultCode == 0 && System.currentTimeMillis() < expireTime;
    }
}
