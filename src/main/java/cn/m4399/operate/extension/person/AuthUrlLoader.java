/*
 * Fetches a server-issued page address for a given operation type and returns it through a
 * callback. requestAuthUrl wraps fetchUrl in a loading dialog, and that dialog is dismissed before
 * the caller's callback runs. fetchUrl posts the device id, the current user's state, the type and
 * a top_bar flag. Its failures go straight back to the caller as a String response.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OrderParser;
import cn.m4399.operate.account.OauthApi;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class AuthUrlLoader {
    private static final String GET_URL_API =
            "https://m.sdkapi.example/openapiv2/oauth-geturl.html";

    /**
     * Returns without calling back when the activity is no longer alive, so the caller gets no
     * result at all in that case.
     */
    static void requestAuthUrl(Activity activity, String type, Callback<String> callback) {
        if (!ActivityUtils.isActivityAlive(activity)) {
            return;
        }
        final ProgressDialog progress = new ProgressDialog(activity,
                ResUtils.stringId("m4399_ope_loading"));
        progress.show();

        fetchUrl(type, new Callback<String>() {
            @Override public void onResult(Response2<String> response) {
                // Guarded so a dialog that is no longer showing is not dismissed again.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                callback.onResult(response);
            }
        });
    }

    private static void fetchUrl(final String type, final Callback<String> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("state", ActivityStack.getInstance().getUser().state);
        params.put("type", type);
        params.put("top_bar", "1");

        HttpRequest2.post()
                .setUrl(GET_URL_API)
                .addBodyParams(params)
                .executeAsync(UrlResponse.class, new Callback<UrlResponse>() {
                    @Override public void onResult(Response2<UrlResponse> response) {
                        if (response.isSuccess()) {
                            // Both the main URL and the backup URL are handed to
                            // OauthApi.validateLoginUrls, which delivers the final result.
                            new OauthApi().validateLoginUrls(response.getData().url,
                                    response.getData().urlBackup, callback);
                        } else {
                            // Wraps the failed UrlResponse reply as a Response2<String> so the
                            // caller's callback type matches.
                            callback.onResult(new Response2<String>(response));
                        }
                    }
                });
    }

    private static class UrlResponse implements ResponseParser {
        String url;
        String urlBackup;

        /**
         * A reply counts as successful only when its code field is 200 and its result field is not
         * empty.
         */
        @Override public boolean isSuccess(int respCode, JSONObject jsonResp) {
            return new OrderParser()
                    .addValue(200, "code")
                    .addNotEmpty("result")
                    .check(jsonResp);
        }

        /**
         * A missing key reads as an empty string through optString, not null.
         */
        @Override public void parseBody(JSONObject body) {
            url = body.optString("url");
            urlBackup = body.optString("url_backup");
        }
    }
}
