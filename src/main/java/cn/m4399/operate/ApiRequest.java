package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the API: a version and a body naming the action.
 */
public abstract class ApiRequest {
    protected abstract String apiVersion();

    protected abstract JSONObject buildBody() throws JSONException;

    /**
     * A body naming a service and its action, e.g. {"service":"sdkConfig","action":"obtain"}.
     */
    protected static JSONObject create(String service, String action) throws JSONException {
        // Each call builds a new object, so a subclass can add its own fields to the body it gets.
        JSONObject body = new JSONObject();
        body.put("service", service);
        body.put("action", action);
        return body;
    }
}
