package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;

import java.util.Observable;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.network.HttpRequest2;

/**
 * Holds the signed-in account. Observers are told each change with the new UserInfo; after
 * reset it is an empty one.
 */
public class AccountSession extends Observable {
    private static final String OAUTH_URL = "https://m.openapi.example/openapiv2/oauth.html";
    private static final String OAUTH_REFRESH_URL =
            "https://m.api.example/openapiv2/oauth-getinfobyrefresh.html";

    /**
     * This is null while no account is held; authorize and fetchAccount then use an empty
     * UserInfo.
     */
    UserInfo account;
    long lastUpdateTime;

    void updateAccount(UserInfo user) {
        account = user;
        lastUpdateTime = System.currentTimeMillis();
        // Observable delivers nothing unless setChanged comes first.
        setChanged();
        notifyObservers(user);
    }

    void reset() {
        account = null;
        lastUpdateTime = 0;
        setChanged();
        // Observers get an empty UserInfo here, never null.
        notifyObservers(new UserInfo());
    }

    /**
     * Resumes the login of the account held, if any; without one the callback gets a failure
     * carrying an empty account.
     */
    void authorize(Activity activity, Callback<UserInfo> callback) {
        AccountLauncher.authorize(activity, account == null ? new UserInfo() : account,
                AccountLauncher.TYPE_LOGIN, callback);
    }

    /**
     * Reads the held account again from the server and keeps the answer.
     */
    void fetchAccount(final Callback<UserInfo> callback) {
        // This is captured when the request starts, so a failed answer hands back the account as
        // it was then.
        final UserInfo current = account == null ? new UserInfo() : account;
        HttpRequest2.post().setUrl(OAUTH_URL)
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam("state", current.state)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> w) {
                        // The answer must succeed and carry code 200 or 100; anything else leaves
                        // the held account as it was.
                        if (w.isSuccess() && (w.getCode() == 200 || w.getCode() == 100)) {
                            JSONObject json = w.getData().getJson();
                            UserInfo user = new UserInfo();
                            user.parse(json);
                            // The account is stored and observers told before the caller hears, so
                            // the caller sees the new account in place.
                            updateAccount(user);
                            callback.onResult(new Response2<>(w, user));
                        } else {
                            callback.onResult(new Response2<UserInfo>(w.getCode(), false,
                                    w.getMessage(), current));
                        }
                    }
                });
    }

    /**
     * Signs in with a refresh token handed over by the game box for the account uid.
     */
    void refreshToken(String refreshToken, String uid, Callback<OauthModel> callback) {
        HttpRequest2.post().setUrl(OAUTH_REFRESH_URL)
                .addBodyParam("refresh_token", refreshToken)
                .addBodyParam("device", ActivityStack.getInstance().getDeviceProperty(uid))
                .executeAsync(OauthModel.class, callback);
    }
}
