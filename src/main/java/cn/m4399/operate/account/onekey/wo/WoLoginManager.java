/*
 * Drives one-key login through the SDK returned by sdk(). It initializes the SDK, keeps a
 * PreLoginHelper for the masked number and access code, opens WoLoginActivity, and turns the code
 * that page reports into a server token exchange. start needs a valid pre-login before the page
 * opens, and it sets exchangeApi, uiConfig and tokenCallback at that moment. The activity reads
 * the latter two back through getters, and exchangeToken later reuses exchangeApi with the
 * accessCode saved by the last successful callback.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Carrier;
import cn.m4399.operate.ClientConfig;
import cn.m4399.operate.ListCallback;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginSdk;
import cn.m4399.operate.LoginState;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateHost;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SignUtils;
import cn.m4399.operate.TokenExchanger;

import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

public class WoLoginManager implements OperateHost {
    /**
     * Login type passed to every SDK login call made by PreLoginHelper.
     */
    static final int LOGIN_TYPE = 10000;
    private final PreLoginHelper preLoginHelper = new PreLoginHelper();
    // Init status of WO SDK
    private boolean initialized;
    /**
     * Set from the client config only when start gets a successful pre-login; null before that.
     */
    private String exchangeApi;
    /**
     * Data of the last successful result from the login page, signed into the exchange params by
     * buildParams.
     */
    private String accessCode;
    private Callback<String> tokenCallback;
    private AuthUiConfig uiConfig;

    static UniAccountHelper sdk() {
        return UniAccountHelper.getInstance();
    }

    Callback<String> getTokenCallback() {
        return tokenCallback;
    }

    AuthUiConfig getUiConfig() {
        return uiConfig;
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    public String getCarrierName() {
        return Carrier.Unicom.name();
    }

    /**
     * The sign covers accessCode, channel, package name and msg in that order. accessCode must
     * already be set. msg is empty for the v4 exchange and the typed phone number in exchangeToken.
     */
    private Map<String, String> buildParams(String msg) {
        String channel = LoginSdk.getInstance().getClientId();
        String sign;
        String pg = SignUtils.getPackageName();
        HashMap<String, String> params = new HashMap<>();
        // The access code goes out under the accessToken key and msg under username.
        params.put("accessToken", accessCode);
        params.put("clientId", channel);
        params.put("packageName", pg);
        params.put("username", msg);
        sign = SignUtils.sign(accessCode, channel, pg, msg);
        params.put("sign", sign);
        return params;
    }

    /**
     * Initializes the SDK on every call, then runs a pre-login whose code and message go to cb.
     * The status it stores serves later calls to handle, start and getState.
     */
    @Override
    public void handleWith(ClientConfig config, ResultCallback cb) {
        // Initialize
        initSdk(config);

        // Obtain phone number.
        preLoginHelper.preLoginForResult(cb);
    }

    private void initSdk(ClientConfig config) {
        // Initialize
        sdk().init(
                AppContext.getContext(),
                config.getDefaultAppId(),
                config.getDefaultSecret()
        );
        // isReady reports this flag, so it turns true right after init is called.
        initialized = true;
        Logger.errorIfEnabled("====== 1.2 Init 3rd service: %s, %s ", getCarrierName(), isReady());
    }

    @Override
    public void handle(final ResultCallback resultCallback) {
        // Before any initialization, handle answers with code 80103 and does not call the SDK.
        if (!isReady()) {
            resultCallback.onResult(
                    80103,
                    ResUtils.getString(ResUtils.string("m4399_login_error_not_inited"))
            );
            return;
        }

        preLoginHelper.fetchPreLogin(new Callback<WoPreLoginStatus>() {
            @Override
            public void onResult(Response2<WoPreLoginStatus> w) {
                // Notify the pre-login result.
                resultCallback.onResult(w.getCode(), w.getMessage());
            }
        });
    }

    @Override
    public LoginState getState() {
        // Delegates to the cached pre-login status, which must exist by now.
        return preLoginHelper.getLoginState();
    }

    @Override
    public void start(
            final Activity activity,
            final ClientConfig config,
            final AuthUiConfig pageConfig,
            final LoginListener userListener,
            final ListCallback listCallback) {
        // start initializes the SDK itself when handleWith has not run.
        if (!initialized) {
            initSdk(config);

            Logger.errorIfEnabled("====== 3.1 Login-Wo: 3rd service OK: %s", initialized);
        }

        preLoginHelper.fetchPreLogin(new Callback<WoPreLoginStatus>() {
            @Override
            public void onResult(Response2<WoPreLoginStatus> w) {
                if (w.isSuccess()) {
                    // Captured here so both exchange calls use the config passed to start.
                    exchangeApi = config.getDefaultApi();
                    startLoginActivity(activity, pageConfig, listCallback);
                } else {
                    // Notify the initialization result.
                    LoginSdk.notifyLoginFailure(userListener, w.getCode(), w.getMessage());
                }
            }
        });
    }

    // Prepare and jump to login activity.
    private void startLoginActivity(
            Activity activity,
            AuthUiConfig pageConfig,
            final ListCallback listCallback
    ) {
        // A null page config falls back to a default AuthUiConfig, which the activity uses for its
        // layout, logo and animations.
        uiConfig = pageConfig == null ? new AuthUiConfig() : pageConfig;
        final LoginListener userListener = LoginSdk.getInstance().getLoginListener();
        // The login result will be notified here by login activity.
        tokenCallback = new Callback<String>() {
            @Override
            public void onResult(Response2<String> w) {
                Logger.errorIfEnabled("====== 3.3 Login-Wo callback: %s", w.isSuccess());
                Logger.debugLog("****** 3.3 Login-Wo callback: %s", w.getCode());


                // Verify the granted access token.
                if (w.isSuccess()) {
                    // Saved for exchangeToken, which signs it again together with a typed phone
                    // number.
                    accessCode = w.getData();
                    TokenExchanger.exchangeTokenV4(
                            exchangeApi, buildParams(""), userListener, listCallback
                    );

                } else {
                    // Notify login result.
                    LoginSdk.notifyLoginFailure(userListener, w.getCode(), w.getMessage());
                }

                // Cleared after each result, success or not. A new silent pre-login starts so that
                // a later start can find a fresh status.
                tokenCallback = null;
                // Prepare phone-number for the next login.
                preLoginHelper.preLogin();
            }
        };

        Logger.printChunked("====== 3.2 Login-Wo start activity...");

        // Jump to login activity.
        Intent intent = new Intent(activity, WoLoginActivity.class);
        // The masked number and the cached access code travel as intent extras; the access code
        // becomes the data of a successful page result.
        intent.putExtra(WoLoginActivity.KEY_DESENSITISED_PHONE_NO, preLoginHelper.getPhoneNo());
        intent.putExtra(WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE,
                        preLoginHelper.getAccessCode());
        activity.startActivity(intent);
        // Custom the anim.
        activity.overridePendingTransition(uiConfig.getStartEnterAnim(), uiConfig.getStartExitAnim());
    }

    @Override
    public void exchangeToken(String inputPhoneNo) {
        // Reuses exchangeApi and the accessCode kept from the last successful token callback.
        TokenExchanger.exchangeTokenV5(
                exchangeApi, buildParams(inputPhoneNo), LoginSdk.getInstance().getLoginListener()
        );
    }
}
