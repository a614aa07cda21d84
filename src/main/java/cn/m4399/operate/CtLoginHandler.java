package cn.m4399.operate;

import android.app.Activity;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Carrier login backed by CtAuth. Callbacks queued before the pre-login finishes run once it
 * completes.
 */
public class CtLoginHandler
        implements CarrierAuthService {
    private CtLoginResult authResult;
    private final PreLoginQueue listenerQueue;
    private final String providerName = Carrier.detect().name();
    private String token;
    private boolean ready;

    @Override
    public boolean isInitialized() {
        return this.ready;
    }

    @Override
    public String getProviderName() {
        return this.providerName;
    }

    /**
     * Builds the exchange parameters. authResult must already be set by a successful auth page, or
     * this throws. The sign covers the values in this exact order.
     */
    private Map<String, String> buildParam(String mobile) {
        String clientId = AuthManager.getInstance().getClientId();
        HashMap<String, String> params = new HashMap<>();
        String pkg = SignHelper.packageName();
        params.put("accessCode", this.authResult.accessToken);
        params.put("authCode", this.authResult.authCode);
        params.put("clientId", clientId);
        params.put("packageName", pkg);
        params.put("username", mobile);
        params.put("sign", SignHelper.sign(new String[]{this.authResult.accessToken, this.authResult.authCode, clientId, pkg, mobile}));
        return params;
    }

    public CtLoginHandler() {
        this.listenerQueue = new PreLoginQueue();
    }

    @Override
    public void login(final AuthConfig config, PreLoginListener listener) {
        initSdk(config);

        this.listenerQueue.addListener(listener);
    }

    private void initSdk(AuthConfig config) {
        CtAuth.getInstance().init(AppContext.getContext(), config.getAppId(), config.getAppSecret(), AppContext.getOptions().traceLogger);
        this.ready = true;
        Logger.info("====== 1.2 Init 3rd service: %s ======", new Object[]{getProviderName() + ", " + isInitialized()});
    }

    @Override
    public CallbackQueue getCallbackQueue() {
        return this.listenerQueue.queue();
    }

    @Override
    public void fetchPhone(final PreLoginListener listener) {
        if (!isInitialized()) {
            listener.onResult(80103L, ResUtils.getString(ResUtils.stringId("m4399_login_error_not_inited")));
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
    public void loginAuth(final Activity activity, final AuthConfig config, final LoginUiConfig callback, final LoginListener listener, final ListCallback ca) {

        if (!this.ready) {
            initSdk(config);
            Logger.info("====== 3.1 Login-Ct: 3rd service OK: %s", new Object[]{Boolean.valueOf(this.ready)});
        }
        this.listenerQueue.addCallback(new Callback<PreLoginResult>() {
            @Override
            public void onResult(Response2<PreLoginResult> r) {
                if (r.isSuccess()) {
                    // The token is kept for the later exchange, and the page opens only after a
                    // successful pre-login.
                    CtLoginHandler.this.token = config.getToken();
                    CtLoginHandler.this.openAuthPage(activity, callback, ca);
                } else {
                    AuthManager.notifyFailure(listener, r.getCode(), r.getMessage());
                }
            }
        });
    }

    private void openAuthPage(final Activity activity, LoginUiConfig callback, final ListCallback ca) {
        final LoginListener listener = AuthManager.getInstance().getLoginListener();
        CtAuthViewBuilder builder = new CtAuthViewBuilder(activity.getLayoutInflater());
        Logger.log("====== 3.2 Login-Ct use 3rd service...");
        CtAuth.getInstance().openAuthActivity(activity,
                builder.pageConfig(callback),
                builder.viewConfig(callback),
                new ResultListener() {
                    @Override
                    public void onResult(String data) {
                        // The auth page is closed before parsing, whatever the outcome.
                        CtAuth.getInstance().finishAuthActivity();

                        CtLoginResult r = CtLoginResult.parse(data);
                        Logger.info("====== 3.3 Login-Ct callback: %s", new Object[]{Boolean.valueOf(r.isSuccess())});

                        if (r.isSuccess()) {
                            CtLoginHandler.this.authResult = r;
                            // An empty mobile is passed here, since a carrier login needs no
                            // number.
                            LoginApi.loginWithAccounts(CtLoginHandler.this.token, CtLoginHandler.this.buildParam(""), listener, ca);
                        } else {
                            AuthManager.notifyFailure(listener, r.getCode(), r.getMessage());
                        }
                        // Pending callbacks are dropped after each auth attempt, on success and on
                        // failure.
                        CtLoginHandler.this.listenerQueue.clear();
                    }
                });
    }

    @Override
    public void exchangeToken(String mobile)
    {
        LoginApi.login(this.token, buildParam(mobile), AuthManager.getInstance().getLoginListener());
    }
}
