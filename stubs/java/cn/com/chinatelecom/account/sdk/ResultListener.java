package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the China Telecom account SDK's result listener: receives the JSON text of an
 * auth result ({result, msg, reqId, data{accessCode, authCode, expiredTime, operatorType}}).
 */
public interface ResultListener {

    void onResult(String json);
}
