/*
 * Keeps the latest pre-login status reported by the SDK from sdk() and answers the phone number,
 * access code and login state from it. Three entry points call the SDK's login with LOGIN_TYPE and
 * replace status with the parsed JSON reply. preLogin refreshes silently, preLoginForResult
 * forwards code and message to a ResultCallback, and fetchPreLogin answers at once when the cached
 * status is still valid.
 */
package cn.m4399.operate.account.onekey.wo;

import cn.m4399.operate.Callback;
import cn.m4399.operate.LoginState;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResultCallback;

import com.unicom.xiaowo.account.shield.ResultListener;

class PreLoginHelper {
    /**
     * Null until the first pre-login call starts; replaced whole by every SDK reply.
     */
    private WoPreLoginStatus status;

    private boolean isPreLoginValid() {
        return status != null && status.isValid();
    }

    String getPhoneNo() {
        return status != null ? status.mobile : "";
    }

    void preLogin() {
        // A fresh status has resultCode 80104 and expireTime 0, so it counts as invalid until the
        // reply arrives, and fetchPreLogin queries the SDK again in the meantime.
        status = new WoPreLoginStatus();
        WoLoginManager.sdk().login(WoLoginManager.LOGIN_TYPE, new ResultListener() {
            @Override
            public void onResult(String s) {
                status = WoPreLoginStatus.parse(s);
                Logger.errorIfEnabled("====== 5.0 Wo SDK preLogin: %s", isPreLoginValid());
                Logger.debugLog("****** 5.0 Wo SDK preLogin: %s", status.resultCode);
            }
        });
    }

    LoginState getLoginState() {
        // Reads status without a null check, so a pre-login call must have run first.
        return new LoginState(status.resultCode, status.operatorType, status.mobile);
    }

    void preLoginForResult(final ResultCallback callback) {
        WoLoginManager.sdk().login(WoLoginManager.LOGIN_TYPE, new ResultListener() {
            @Override
            public void onResult(String s) {
                status = WoPreLoginStatus.parse(s);

                Logger.errorIfEnabled("====== 1.2 Pre-Login Wo SDK: %s", isPreLoginValid());
                Logger.debugLog("****** 1.2 Pre-Login Wo SDK: %s", status.resultCode);

                callback.onResult((int) status.resultCode, status.resultMsg);
            }
        });
    }

    void fetchPreLogin(final Callback<WoPreLoginStatus> callback) {
        if (isPreLoginValid()) {
            Logger.printChunked("====== 2.1.0 Wo SDK use current preLogin state");
            // The cached status stays in place and no SDK call is made.
            callback.onResult(new Response2<WoPreLoginStatus>(Response2.SUCCESS));
            return;
        }

        WoLoginManager.sdk().login(WoLoginManager.LOGIN_TYPE, new ResultListener() {
            @Override
            public void onResult(String s) {
                status = WoPreLoginStatus.parse(s);

                Logger.errorIfEnabled("====== 2.1.1 Wo SDK preLogin: %s", isPreLoginValid());
                Logger.debugLog("****** 2.1.1 Wo SDK preLogin: %s", status.resultCode);

                // The success flag comes from isValid, so a zero resultCode whose expiry has
                // already passed still reports failure.
                callback.onResult(
                        new Response2<>(
                                (int) status.resultCode,
                                status.isValid(),
                                status.resultMsg));
            }
        });
    }

    String getAccessCode() {
        return status != null ? status.accessCode : "";
    }
}
