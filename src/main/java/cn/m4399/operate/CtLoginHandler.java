/*
 * Drives a carrier one-tap login through the CtAuth SDK. initSdk sets up the SDK and marks the
 * handler ready, and callbacks registered on the PreLoginQueue receive the pre-login result. A
 * successful pre-login in start opens the SDK's auth page. A successful auth page result is kept
 * in authResult, turned into a signed parameter map, and posted by TokenExchanger to the address
 * saved from the config. listenerQueue.clear() runs after each auth page result, and exchangeToken
 * relies on authResult and exchangeApi having been set by an earlier successful start.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import java.util.HashMap;
import java.util.Map;

public class CtLoginHandler
        implements OperateHost {
    private CtLoginResult authResult;
    private final PreLoginQueue listenerQueue;
    /**
     * The carrier name is fixed when the handler is constructed, from Carrier.detect().
     */
    private final String providerName = Carrier.detect().name();
    private String exchangeApi;
    private boolean ready;

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public String getCarrierName() {
        return this.providerName;
    }

    /**
     * Needs authResult to have been set by a successful auth page result; while it is null the
     * first put throws. The sign is computed over the same five values placed in the map, in the
     * order access token, auth code, client id, package name, mobile.
     */
    private Map<String, String> buildParam(String mobile) {
        String clientId = LoginSdk.getInstance().getClientId();
        HashMap<String, String> params = new HashMap<>();
        String pkg = SignUtils.getPackageName();
        params.put("accessCode", this.authResult.accessToken);
        params.put("authCode", this.authResult.authCode);
        params.put("clientId", clientId);
        params.put("packageName", pkg);
        params.put("username", mobile);
        params.put("sign", SignUtils.sign(this.authResult.accessToken, this.authResult.authCode, clientId, pkg, mobile));
        return params;
    }

    public CtLoginHandler() {
        this.listenerQueue = new PreLoginQueue();
    }

    /**
     * Initialises the SDK on every call before queuing the listener, so ready is true once this
     * returns normally.
     */
    @Override
    public void handleWith(final ClientConfig config, ResultCallback listener) {
        initSdk(config);

        this.listenerQueue.addListener(listener);
    }

    private void initSdk(ClientConfig config) {
        CtAuth.getInstance().init(AppContext.getContext(), config.getTianyiAppId(), config.getTianyiSecret(), AppContext.getOptions().traceLogger);
        this.ready = true;
        Logger.info("====== 1.2 Init 3rd service: %s ======", getCarrierName() + ", " + isReady());
    }

    @Override
    public LoginState getState() {
        return this.listenerQueue.queue();
    }

    /**
     * Without a prior init this reports code 80103 at once and queues nothing; otherwise the
     * listener later gets the code and message of the queued pre-login result.
     */
    @Override
    public void handle(final ResultCallback listener) {
        if (!isReady()) {
            listener.onResult(80103, ResUtils.getString(ResUtils.stringId("m4399_login_error_not_inited")));
            return;
        }
        this.listenerQueue.addCallback(new Callback<PreLoginResult>() {
            @Override
            public void onResult(Response2<PreLoginResult> response) {
                listener.onResult(response.getCode(), response.getMessage());
            }
        });
    }

    @Override
    public void start(final Activity activity, final ClientConfig config, final AuthUiConfig pageConfig, final LoginListener listener, final ListCallback listCallback) {

        // The lazy init covers a start call that had no earlier handleWith.
        if (!this.ready) {
            initSdk(config);
            Logger.info("====== 3.1 Login-Ct: 3rd service OK: %s", this.ready);
        }
        this.listenerQueue.addCallback(new Callback<PreLoginResult>() {
            @Override
            public void onResult(Response2<PreLoginResult> r) {
                if (r.isSuccess()) {
                    // The exchange address is kept for the later exchange, and the page opens only
                    // after a successful pre-login.
                    CtLoginHandler.this.exchangeApi = config.getTianyiApi();
                    CtLoginHandler.this.openAuthPage(activity, pageConfig, listCallback);
                } else {
                    LoginSdk.notifyLoginFailure(listener, r.getCode(), r.getMessage());
                }
            }
        });
    }

    /**
     * Takes the login listener from LoginSdk rather than the one passed to start.
     */
    private void openAuthPage(final Activity activity, AuthUiConfig pageConfig, final ListCallback listCallback) {
        final LoginListener listener = LoginSdk.getInstance().getLoginListener();
        AuthConfigFactory factory = new AuthConfigFactory(activity.getLayoutInflater());
        Logger.log("====== 3.2 Login-Ct use 3rd service...");
        CtAuth.getInstance().openAuthActivity(activity,
                factory.createPageConfig(pageConfig),
                factory.createViewConfig(pageConfig),
                new ResultListener() {
                    @Override
                    public void onResult(String data) {
                        // Closes the SDK page before parsing, so it goes away on both success and
                        // failure.
                        CtAuth.getInstance().finishAuthActivity();

                        CtLoginResult r = CtLoginResult.parse(data);
                        Logger.info("====== 3.3 Login-Ct callback: %s", r.isSuccess());

                        if (r.isSuccess()) {
                            CtLoginHandler.this.authResult = r;
                            // The first exchange passes an empty mobile, so "username" is empty in
                            // both the map and the sign.
                            TokenExchanger.exchangeTokenV4(CtLoginHandler.this.exchangeApi, CtLoginHandler.this.buildParam(""), listener, listCallback);
                        } else {
                            LoginSdk.notifyLoginFailure(listener, r.getCode(), r.getMessage());
                        }
                        // Runs after success and failure alike, dropping the queued pre-login
                        // callbacks.
                        CtLoginHandler.this.listenerQueue.clear();
                    }
                });
    }

    /**
     * Reuses the stored authResult and exchangeApi with the given mobile, going through the V5
     * exchange.
     */
    @Override
    public void exchangeToken(String mobile)
    {
        TokenExchanger.exchangeTokenV5(this.exchangeApi, buildParam(mobile), LoginSdk.getInstance().getLoginListener());
    }
}
