/*
 * Fetches message-center data for the current user. fetchLatest and fetchPage build parameters
 * with userParams, and post sends them asynchronously. On success the callback gets a Response2
 * whose data is the parsed result object; otherwise it gets a failure carrying the answer's code
 * and message, or the transport response itself.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

/**
 * The signed-in user's message center: the latest message (result.id), and the address of one of
 * its pages (result.url), e.g. "complaintList".
 */
public class MessageRequest {
    private static final String LATEST_URL = "https://m.api.example/openapiv2/message-latest.html";
    private static final String PAGE_URL = "https://m.api.example/openapiv2/game-geturl.html";

    public void fetchLatest(Callback<JsonResponse> callback) {
        post(LATEST_URL, userParams(), callback);
    }

    void fetchPage(String type, Callback<JsonResponse> callback) {
        Map<String, String> params = userParams();
        params.put("type", type);
        // top_bar is always sent as "1" together with the page type.
        params.put("top_bar", "1");
        post(PAGE_URL, params, callback);
    }

    static Map<String, String> userParams() {
        Map<String, String> params = new HashMap<>();
        // The device id and the user's state are read from ActivityStack at call time, not cached.
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("state", ActivityStack.getInstance().getUser().state);
        return params;
    }

    /**
     * Succeeds with the "result" object of an answer whose code is 200; otherwise fails with the
     * answer's code and message.
     */
    static void post(String url, Map<String, String> params, final Callback<JsonResponse> callback) {
        HttpRequest2.post().setUrl(url).addBodyParams(params).executeAsync(new Callback<HttpResponse2>() {
            @Override
            public void onResult(Response2<HttpResponse2> response) {
                // Each step is null-guarded, so missing response data, a missing JSON body or a
                // missing result object all fall through to the branches below.
                JSONObject body = response.getData() == null ? null : response.getData().getJsonBody();
                JSONObject result = body == null ? null : body.optJSONObject("result");
                if (body != null && body.optInt("code") == 200 && result != null) {
                    JsonResponse json = new JsonResponse();
                    json.parseBody(result);
                    // The reported code is fixed at 200, and the message comes from the answer.
                    callback.onResult(new Response2<>(200, true, body.optString("message"), json));
                } else if (body != null) {
                    // A parsed answer with any other code, or code 200 without a result object,
                    // fails with the answer's own code. A missing message falls back to the
                    // localized network-error string.
                    callback.onResult(new Response2<JsonResponse>(body.optInt("code"), false,
                            body.optString("message", ResUtils.getString(ResUtils.stringId("m4399_network_error_normal")))));
                } else {
                    // With no JSON body at all, the callback gets a Response2 built from the
                    // transport response itself.
                    callback.onResult(new Response2<JsonResponse>(response));
                }
            }
        });
    }
}
