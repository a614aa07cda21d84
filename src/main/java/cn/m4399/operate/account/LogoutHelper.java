/*
 * Ends account sessions on the server by posting a device value and the user's state to the
 * oauth-out endpoint and ignoring the reply. clearSession handles a user being replaced during a
 * switch and clears only coupons locally. logout also resets the launcher, init and anti-cheat
 * state, tells the global listener, and shows the login popup again.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Response2;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

import java.util.HashMap;
import java.util.Map;

public class LogoutHelper {

    private static final String OAUTH_OUT_URL = "https://m.openapi.example/openapiv2/oauth-out.html";

    /**
     * A user who is not logged in gets no server call, but coupons are cleared either way.
     */
    public static void clearSession(final UserInfo user) {
        if (user.isLoggedIn()) {
            reportOauthOut(user);
        }
        ActivityStack.getInstance().getCoupon().clear();
    }

    private static void reportOauthOut(final UserInfo user) {
        Map<String, String> params = new HashMap<>();
        // The device value comes from the user's own deviceKey, whereas logout sends the current
        // device id.
        params.put("device", ActivityStack.getInstance().getDeviceProperty(user.deviceKey));
        params.put("state", user.state);

        // The empty callback discards the reply.
        HttpRequest2.post()
                .setUrl(OAUTH_OUT_URL)
                .addBodyParams(params)
                .executeAsync(new Callback<HttpResponse2>() {
                    @Override
                    public void onResult(Response2<HttpResponse2> w) {
                    }
                });
    }

    /**
     * Acts on the current user. The server request is sent only when that user is logged in, but
     * every reset step after it runs either way, and the init listener receives a not-logged-in
     * result with an empty User.
     */
    static void logout(boolean isAutoLogout) {
        UserInfo user = ActivityStack.getInstance().getUser();

        if (user.isLoggedIn()) {
            ActivityStack.getInstance().getCoupon().clear();
            Map<String, String> params = new HashMap<>();
            params.put("device", ActivityStack.getInstance().getDeviceId());
            params.put("state", user.state);
            HttpRequest2.post()
                    .setUrl(OAUTH_OUT_URL)
                    .addBodyParams(params)
                    .executeAsync(JsonResponse.class,
                            new Callback<JsonResponse>() {
                                @Override
                                public void onResult(Response2<JsonResponse> w) {
                                }
                            });
        }
        AccountLauncher.logout();

        SdkInitializer.notifyInitFinished(false, new User());
        ActivityStack.getInstance().getAntiCheat().reset();

        OperateCenter.getInstance().getOnInitGlobalListener()
                .onUserAccountLogout(isAutoLogout);

        // Shown over the current top activity so the player can log in again.
        LoginPopup.showLoginPopup(ActivityStack.getInstance().getActivity());
    }
}
