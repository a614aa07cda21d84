/*
 * Turns a login outcome into a JSON string with resultCode, resultMsg, resultData, operatorType
 * and, on failure, traceId, then passes it to the wrapped callback. Each send clears the callback
 * after delivering, so one sender delivers at most one result and later sends do nothing.
 */
package com.unicom.xiaowo.account.shield.login;

import android.text.TextUtils;

import org.json.JSONObject;

class ResultSender {

    private AuthRequest.Callback callback = null;

    public ResultSender(AuthRequest.Callback callback) {
        this.callback = callback;
    }

    public void sendSuccess(String resultMsg, String result) {
        try {
            if (callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("resultCode", 0);
                jsonObject.put("resultMsg", resultMsg);
                if (!TextUtils.isEmpty(result)) {
                    // A non-empty result must be JSON object text; otherwise the exception is
                    // caught below and the callback is not called.
                    jsonObject.put("resultData", new JSONObject(result));
                } else {
                    jsonObject.put("resultData", "");
                }
                jsonObject.put("operatorType", "");
                callback.onResult(jsonObject.toString());
                // Cleared only after onResult returns, so if the callback throws it stays set.
                callback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFailureWithTrace(int resultCode, String resultMsg, String traceId) {
        try {
            if (callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("resultCode", resultCode);
                jsonObject.put("resultMsg", resultMsg);
                jsonObject.put("resultData", "");
                jsonObject.put("traceId", traceId);
                jsonObject.put("operatorType", "");
                callback.onResult(jsonObject.toString());
                callback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates with no trace data, so failure output always has the traceId key.
     */
    public void sendFailure(int resultCode, String resultMsg) {
        sendFailureWithTrace(resultCode, resultMsg, "");
    }
}
