package com.unicom.xiaowo.account.shield;

/**
 * Stand-in for the Unicom account "shield" SDK's result listener: receives the JSON text
 * {resultCode, resultMsg, resultData, traceId, operatorType}.
 */
public interface ResultListener {

    void onResult(String json);
}
