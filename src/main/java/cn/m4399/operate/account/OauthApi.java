/*
 * Wraps the OAuth endpoint calls used by the login flow: fetching a login page description,
 * re-authorising a stored state, and checking that login URLs respond. Every request is
 * asynchronous and reports to the given callback. URL checks try the main URL, then the backup,
 * and failures are tracked with EventTracker under an action name.
 */
package cn.m4399.operate.account;

import android.os.Build;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.EventTracker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.HashMap;
import java.util.Map;

public class OauthApi {

    private static final String OAUTH_URL = "https://m.openapi.example/openapiv2/oauth.html";

    /**
     * Posts the device id and the user's state; the reply is parsed into OauthModel, whose
     * isSuccess decides whether the response counts as successful.
     */
    void requestOauth(UserInfo user, Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("state", user.state);

        HttpRequest2.post()
                .setUrl(OAUTH_URL)
                .addBodyParams(params)
                .executeAsync(OauthModel.class, callback);
    }

    /**
     * Checks the backup URL only after the main URL fails; the callback receives the first URL
     * that passed, or code 23 with an error message resource when both fail. Example: main fails
     * and backup passes, so the callback gets backupUrl.
     */
    public void validateLoginUrls(final String mainUrl, final String backupUrl,
                           final Callback<String> callback) {
        validateUrl("login.web.validate_main", mainUrl, new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> w) {
                if (w.isSuccess()) {
                    callback.onResult(new Response2<>(Response2.SUCCESS, mainUrl));
                    return;
                }

                validateUrl("login.web.validate_backup", backupUrl, new Callback<Void>() {
                    @Override
                    public void onResult(Response2<Void> w) {
                        if (w.isSuccess()) {
                            callback.onResult(new Response2<>(Response2.SUCCESS, backupUrl));
                            return;
                        }

                        callback.onResult(new Response2<String>(
                                23,
                                false,
                                ResUtils.stringId("m4399_ope_account_url_error")));
                    }
                });
            }
        });
    }

    /**
     * "state" is sent only when withState is true, and "top_bar" is always "1". Failures
     * other than cancellations are tracked with the sent params, and the callback is always
     * invoked.
     */
    void requestLoginPage(boolean withState, final Callback<OauthModel> callback) {
        // Final so the reply handler can attach the params that were sent to its failure report.
        final Map params = new HashMap<>();

        ActivityStack stack = ActivityStack.getInstance();
        params.put("device", stack.getDeviceId());
        params.put("usernames", HistoryAccounts.loadAccounts());
        if (withState) {
            params.put("state", stack.getUser().state);
        }
        params.put("top_bar", "1");

        HttpRequest2.post()
                .setUrl(OAUTH_URL)
                .addBodyParams(params)
                .executeAsync(OauthModel.class,
                        new Callback<OauthModel>() {
                            @Override
                            public void onResult(Response2<OauthModel> w) {
                                if (!w.isSuccess() && !w.isCanceled()) {
                                    new EventTracker()
                                            .setAction("login.web.request_url")
                                            .putStatusCode(w.code())
                                            .putErrorResponse(w.message())
                                            .setParams(params)
                                            .report();
                                }
                                callback.onResult(w);
                            }
                        });
    }

    /**
     * Sends a HEAD request on API levels above 19 and tracks any failure with the action name,
     * URL, status and message before reporting FAILURE. On API 19 and below no request is made and
     * SUCCESS is reported.
     */
    void validateUrl(final String action, final String url,
                     final Callback<Void> callback) {
        if (Build.VERSION.SDK_INT > 19) {
            HttpRequest2.head().setUrl(url)
                    .executeAsync(JsonResponse.class,
                            new Callback<JsonResponse>() {
                                @Override
                                public void onResult(Response2<JsonResponse> w) {
                                    if (w.isSuccess()) {
                                        callback.onResult(Response2.SUCCESS);
                                    } else {
                                        new EventTracker()
                                                .setAction(action)
                                                .putUrl(url)
                                                .putStatusCode(w.code())
                                                .putErrorResponse(w.message())
                                                .report();
                                        callback.onResult(Response2.FAILURE);
                                    }
                                }
                            });
        } else {
            callback.onResult(Response2.SUCCESS);
        }
    }
}
