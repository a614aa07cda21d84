/*
 * An ApiRequest fixed to API version 5.0.0, whose body is created from the "sdkConfig" and
 * "obtain" values.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkConfigRequest extends ApiRequest {
    @Override
    protected final String apiVersion() {
        return "5.0.0";
    }

    @Override
    protected final JSONObject buildBody() throws JSONException {
        return ApiRequest.create("sdkConfig", "obtain");
    }
}
