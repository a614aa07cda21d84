package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exchanges the carrier's access code for a login at the one-key login server (the "api" of the
 * client config). Code 200 carries the user, or the accounts bound to the number when there are
 * several; anything else fails the login with the server's code and message.
 */
public class TokenExchanger {
    /**
     * This is compared with the response code, and isSuccess must also hold.
     */
    private static final int CODE_OK = 200;

    /**
     * The first exchange: a number bound to several accounts offers them through listCallback;
     * the picked one is then exchanged with exchangeTokenV5.
     */
    public static void exchangeTokenV4(String api, Map<String, String> params,
                                       final LoginListener listener, final ListCallback listCallback) {
        HttpRequest2.post().setUrl(api).addBodyParams(params)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> w) {
                        // The request must both succeed and carry code 200. Otherwise the login
                        // fails with the server's code and message.
                        if (!w.isSuccess() || w.getCode() != CODE_OK) {
                            fail(listener, w.getCode(), w.getMessage());
                            return;
                        }
                        JSONObject result = w.getData().getJson();
                        JSONArray accounts = result.optJSONArray("accounts");
                        // Without a listCallback, a result with accounts is still delivered as a
                        // login. An empty array still goes to listCallback, with no items.
                        if (accounts != null && listCallback != null) {
                            List<ListItem> items = new ArrayList<>();
                            for (int i = 0; i < accounts.length(); i++) {
                                ListItem item = new ListItem();
                                // Each entry becomes its text; a null entry gives "".
                                item.name = accounts.optString(i);
                                items.add(item);
                            }
                            // The listener is not called in this branch.
                            listCallback.onLoaded(w.getMessage(), items);
                        } else {
                            deliver(listener, result);
                        }
                    }
                });
    }

    /**
     * The exchange for the account named in the "username" parameter.
     */
    public static void exchangeTokenV5(String api, Map<String, String> params, final LoginListener listener) {
        HttpRequest2.post().setUrl(api).addBodyParams(params)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> w) {
                        if (w.isSuccess() && w.getCode() == CODE_OK) {
                            deliver(listener, w.getData().getJson());
                        } else {
                            fail(listener, w.getCode(), w.getMessage());
                        }
                    }
                });
    }

    /**
     * With a null listener, the outcome is dropped.
     */
    private static void fail(LoginListener listener, long code, String message) {
        if (listener != null) {
            listener.onLoginFailure(code, message);
        }
    }

    /**
     * The result JSON is parsed into the UserInfo handed to the listener.
     */
    private static void deliver(LoginListener listener, JSONObject result) {
        if (listener != null) {
            UserInfo user = new UserInfo();
            user.parse(result);
            listener.onLoginSuccess(user);
        }
    }
}
