package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest2;

/**
 * Activates a user who logs in to this game for the first time. The login goes on whatever the
 * answer, so the callback always gets the user, marked activated only when the server says so.
 */
class Activation {
    private static final String ACTIVATE_URL = "https://m.openapi.example/openapiv2/oauth-activate.html";

    void activate(Activity activity, final UserInfo user, final Callback<UserInfo> callback) {
        HttpRequest2.post()
                .setUrl(ACTIVATE_URL)
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam("state", user.state)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> w) {
                        // Needs both transport success and code 200; any other answer, a failed
                        // request included, leaves activated unchanged.
                        if (w.isSuccess() && w.getCode() == 200) {
                            user.activated = true;
                        }
                        // Keeps w's outcome but always hands over the same user object, changed in
                        // place.
                        callback.onResult(new Response2<>(w, user));
                    }
                });
    }
}
