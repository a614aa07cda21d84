/*
 * Parses a login response JSON into a result holding a code, a message and a request id, plus
 * token, auth code, expiry and operator fields when a data object is present. Success means a code
 * of 0, so any other code, including either default, means failure.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class CtLoginResult {
    private long code = 80104L;
    private String message;
    String accessToken;
    String authCode;
    private String expiredTime;
    private String operatorType;
    private String reqId;

    static CtLoginResult parse(String data) {
        CtLoginResult ret = new CtLoginResult();
        try {
            JSONObject json = new JSONObject(data);
            // A response with no result field gets 80101, so it counts as failed.
            ret.code = json.optLong("result", 80101);
            ret.message = json.optString("msg", "");
            ret.reqId = json.optString("reqId");
            JSONObject dataJson = json.optJSONObject("data");
            // Without a data object the token fields stay null rather than empty.
            if (dataJson != null) {
                ret.accessToken = dataJson.optString("accessCode", "");
                ret.authCode = dataJson.optString("authCode", "");
                ret.expiredTime = dataJson.optString("expiredTime", "");
                ret.operatorType = dataJson.optString("operatorType", "");
            }
        } catch (JSONException e) {
            // Invalid JSON is not thrown; the result keeps code 80104 from field init and reports
            // failure unless "result" was already read. Token fields are then null.
            e.printStackTrace();
        }

        return ret;
    }

    String getMessage() {
        return message;
    }

    /**
     * Only an exact 0 counts, and both default codes are nonzero.
     */
    boolean isSuccess() {
        return code == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "CtLoginResult{"
                + "code=" + code
                + ", message='" + message + '\''
                + ", accessToken='" + accessToken + '\''
                + ", authCode='" + authCode + '\''
                + ", expiredTime='" + expiredTime + '\''
                + ", operatorType='" + operatorType + '\''
                + ", reqId='" + reqId + '\''
                + '}';
    }

    long getCode() {
        return code;
    }
}
