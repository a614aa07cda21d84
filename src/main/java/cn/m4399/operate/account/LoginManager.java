/*
 * Runs SDK login, account switch and resumed login as one shared singleton, and passes the final
 * stored user to Observable observers. Each entry point resets resultDelivered and stores the
 * activity weakly, along with the action code and the caller's callback. It then either hands off
 * to a game-center relay activity or fetches login URLs through OauthApi. From there the flow goes
 * to a quick-login popup, a validated web login page, or, for an already authorised reply,
 * onOauthResult. That path continues through an optional sync dialog, activation and anti-cheat
 * checks before finishLogin. notifyLoginResult clears the stored callback on first use, so any
 * later result in the same flow is only logged.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.component.Banner;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

class LoginManager extends Observable {
    /**
     * Every flow writes the same fields below, so each entry point resets the ones it uses before
     * it starts.
     */
    private static final LoginManager INSTANCE = new LoginManager();

    /**
     * A missing preference counts as enabled; only disableQuickLogin writes false.
     */
    private static final String QUICK_LOGIN_KEY = "Login.KEY_USE_QUICK_LOGIN";

    private static final String LABEL_INDEX_URL = "https://m.openapi.example/openapiv2/label-index.html";

    /**
     * String resource id used as the web login page title; login and switchUser each set their
     * own, and resumeLogin leaves it unchanged.
     */
    private int titleRes;
    /**
     * Action code from the caller; finishLogin checks it against a fixed set of codes to decide
     * whether to close previousUser's session and fire the switch listener.
     */
    private int loginAction;

    /**
     * Becomes true once notifyLoginResult hands a result to the callback; finishLogin then returns
     * at once, so a flow that has already reported is not finished a second time.
     */
    private boolean resultDelivered;
    /**
     * Held weakly so a pending network reply does not keep the activity alive; handleOauthModel
     * fails the login when the activity is gone.
     */
    private WeakReference<Activity> activityRef;
    private Callback<UserInfo> callback;
    /**
     * Success result saved before activation and verification; finishLogin reports this value, so
     * it has to be set before finishLogin runs.
     */
    private Response2<UserInfo> lastResult;
    // The account signed in when a switch starts; its session ends once the switch is done.
    private UserInfo previousUser = new UserInfo();

    static LoginManager getInstance() {
        return INSTANCE;
    }

    boolean isQuickLoginEnabled() {
        return PrefsStore.loadBoolean(QUICK_LOGIN_KEY, true);
    }

    /**
     * Starts an account switch, recording the current user as previousUser. Game-box config is
     * checked before any network call: when required, it relays to the game center app or shows a
     * toast if that app is missing; when preferred and installed, it relays. Otherwise it fetches
     * login URLs.
     */
    void switchUser(final Activity activity, int action, Callback<UserInfo> callback) {
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);

        loginAction = action;
        previousUser = ActivityStack.getInstance().getUser();
        titleRes = ResUtils.stringId("m4399_ope_account_switch");
        this.callback = callback;

        if (ActivityStack.getInstance().getConfig().gameBox.required) {
            if (ActivityUtils.isGameCenterInstalled()) {
                startOauthRelay(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                Toaster.show(activity, ResUtils.stringId("m4399_ope_index_switch_account_msg"));
            }
            return;
        }

        if (ActivityUtils.isGameCenterInstalled()
                && ActivityStack.getInstance().getConfig().gameBox.preferred) {
            startOauthRelay(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            return;
        }

        // The dialog is dismissed on every branch of the reply, either here or inside
        // verifyOauthUser or validateUrls.
        final Dialog dialog = ProgressDialog.showProgress(
                activity, ResUtils.stringId("m4399_ope_loading"));
        final OauthApi oauthApi = new OauthApi();
        // Passing false leaves the state param out, and the reply is not checked with isLoginOk,
        // so a switch always goes on to a login page or popup.
        oauthApi.requestLoginPage(false, new Callback<OauthModel>() {
            @Override
            public void onResult(Response2<OauthModel> w) {
                if (!w.isSuccess()) {
                    // The failed OAuth response is rewrapped as a UserInfo response;
                    // notifyLoginResult maps its code.
                    notifyLoginResult(new Response2<UserInfo>(w));
                    dismissDialog(activity, dialog);
                    return;
                }

                OauthModel oauthModel = w.data();

                if (isQuickLoginEnabled()) {
                    verifyOauthUser(activity, dialog, oauthApi, oauthModel);
                } else {
                    validateUrls(activity, dialog,
                            oauthModel.webMainUrl, oauthModel.webBackupUrl, oauthApi);
                }
            }
        });
    }

    /**
     * Opens OperateActivity with a translucent theme and GameBoxFragment as its entry, passing the
     * action string that separates a switch from a plain OAuth request.
     */
    static void startOauthRelay(Activity activity, String action) {
        AbsActivity.builder(activity, OperateActivity.class)
                .withEntryFragment(GameBoxFragment.class)
                .withExtra(GameBoxOauth.KEY_ACTION_OAUTH, action)
                .withTheme(ResUtils.styleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Posts the device id, the current user's state and a fixed key to the label-index endpoint,
     * and hands the reply, parsed as AgreementInfo, straight to the caller's callback.
     */
    void requestLoginWindow(Callback<AgreementInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("state", ActivityStack.getInstance().getUser().state);
        params.put("key", "sdk_login_window");

        HttpRequest2.post()
                .setUrl(LABEL_INDEX_URL)
                .addBodyParams(params)
                .executeAsync(AgreementInfo.class, callback);
    }

    /**
     * Starts a login. Unlike switchUser, it sends the current state, so the server can answer with
     * an already authorised session (isLoginOk), which skips the game box and goes to
     * onOauthResult. Only otherwise is the game-box config checked, after the reply, before quick
     * login or the web page.
     */
    void login(final Activity activity, int action, Callback<UserInfo> callback) {
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);

        loginAction = action;
        titleRes = ResUtils.stringId("m4399_ope_account_login");
        this.callback = callback;

        final Dialog dialog = ProgressDialog.showProgress(
                activity, ResUtils.stringId("m4399_ope_loading"));
        final OauthApi oauthApi = new OauthApi();
        oauthApi.requestLoginPage(true, new Callback<OauthModel>() {
            @Override
            public void onResult(Response2<OauthModel> w) {
                if (!w.isSuccess()) {
                    notifyLoginResult(new Response2<UserInfo>(w));
                    dismissDialog(activity, dialog);
                    return;
                }

                OauthModel oauthModel = w.data();
                if (oauthModel.isLoginOk()) {
                    // The code is replaced by 20 while success, message and data are kept; that
                    // code reaches the caller only when the model's user is not logged in, and
                    // notifyLoginResult passes 20 through unchanged.
                    onOauthResult(new Response2<OauthModel>(20, w.isSuccess(), w.message(), w.data()));
                    dismissDialog(activity, dialog);
                    return;
                }

                if (ActivityStack.getInstance().getConfig().gameBox.required) {
                    if (ActivityUtils.isGameCenterInstalled()) {
                        startOauthRelay(activity, "com.m4399.gamecenter.action.OAUTH");
                    } else {
                        Toaster.show(activity, ResUtils.stringId("m4399_ope_game_box_login"));
                    }
                    // The relay activity or the toast ends this path, so the progress dialog is
                    // closed here.
                    dismissDialog(activity, dialog);
                    return;
                }

                if (ActivityUtils.isGameCenterInstalled()
                        && ActivityStack.getInstance().getConfig().gameBox.preferred) {
                    startOauthRelay(activity, "com.m4399.gamecenter.action.OAUTH");
                    dismissDialog(activity, dialog);
                    return;
                }

                if (isQuickLoginEnabled()) {
                    verifyOauthUser(activity, dialog, oauthApi, oauthModel);
                } else {
                    validateUrls(activity, dialog,
                            oauthModel.webMainUrl, oauthModel.webBackupUrl, oauthApi);
                }
            }
        });
    }

    /**
     * A logged-in user goes on to handleOauthModel. Otherwise the model's user, if there is one,
     * becomes the current user and lastResult, and the response is reported with that user, or
     * with an empty UserInfo when data is null.
     */
    void onOauthResult(Response2<OauthModel> w) {
        OauthModel oauthModel = w.data();
        if (oauthModel != null && oauthModel.user.isLoggedIn()) {
            handleOauthModel(oauthModel);
        } else {
            if (oauthModel != null) {
                lastResult = new Response2<>(
                        new Response2<Void>(w.code(), w.isSuccess(), w.message()), oauthModel.user);
                saveUser(oauthModel.user);
            }
            notifyLoginResult(new Response2<>(w, oauthModel == null ? new UserInfo() : oauthModel.user));
        }
    }

    /**
     * Asks QuickLogin whether its popup can be used. If so, it shows the popup with an SMS button
     * and a web button, each validating its own URL pair before opening the web login, and closes
     * the progress dialog. If the check fails, it falls back to validateUrls with the web URLs,
     * which closes the dialog itself.
     */
    private void verifyOauthUser(final Activity activity, final Dialog dialog, final OauthApi oauthApi, final OauthModel oauthModel) {
        resultDelivered = false;
        final QuickLogin popup = new QuickLogin();
        popup.check(new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> w) {
                if (w.isSuccess()) {
                    popup.show(activity,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    validateAndOpen(v, oauthModel.smsMainUrl, oauthModel.smsBackupUrl);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    validateAndOpen(v, oauthModel.webMainUrl, oauthModel.webBackupUrl);
                                }
                            });
                    dismissDialog(activity, dialog);
                } else {
                    validateUrls(activity, dialog,
                            oauthModel.webMainUrl, oauthModel.webBackupUrl, oauthApi);
                }
            }

            // Tries the main URL, then the backup URL; on success it opens the web login,
            // otherwise it reports the code-23 failure from validateLoginUrls. Either way it
            // finishes the Activity behind the clicked view's context, if the context is an
            // Activity.
            void validateAndOpen(final View v, String mainUrl, String backupUrl) {
                oauthApi.validateLoginUrls(mainUrl, backupUrl, new Callback<String>() {
                    @Override
                    public void onResult(Response2<String> w) {
                        if (w.isSuccess()) {
                            openWebLogin(activity, w.data());
                        } else {
                            notifyLoginResult(new Response2<UserInfo>(w));
                        }
                        if (v != null && v.getContext() != null
                                && v.getContext() instanceof Activity) {
                            ((Activity) v.getContext()).finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Persisted, so quick login stays off in later sessions as well.
     */
    void disableQuickLogin() {
        PrefsStore.saveBoolean(QUICK_LOGIN_KEY, false);
    }

    /**
     * Re-authorises a stored user. A user who is not logged in fails at once through the passed
     * callback without being stored, so notifyLoginResult and the observers are skipped. Otherwise
     * the state is sent to the OAuth endpoint and the reply goes through onOauthResult.
     */
    void resumeLogin(Activity activity, UserInfo user, int action, Callback<UserInfo> callback) {
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);

        if (!user.isLoggedIn()) {
            callback.onResult(new Response2<>(Response2.FAILURE, user));
            return;
        }
        loginAction = action;
        this.callback = callback;

        new OauthApi().requestOauth(user, new Callback<OauthModel>() {
            @Override
            public void onResult(Response2<OauthModel> w) {
                onOauthResult(w);
            }
        });
    }

    /**
     * On success it stores the user as current and as lastResult before any further step, so
     * finishLogin reports it. An unactivated user goes through Activation first, and whatever
     * Activation returns is passed to onLoginVerified.
     */
    private void handleLoginResult(final Activity activity, final Response2<UserInfo> w) {
        if (!w.isSuccess()) {
            notifyLoginResult(w);
            return;
        }

        UserInfo user = w.data();

        lastResult = w;
        saveUser(user);

        if (user.activated) {
            onLoginVerified(activity, w);
            return;
        }

        new Activation().activate(activity, user, new Callback<UserInfo>() {
            @Override
            public void onResult(Response2<UserInfo> w) {
                onLoginVerified(activity, w);
            }
        });
    }

    /**
     * Dialogs need a live activity; without one the login fails with code 3 and an empty user. A
     * model that asks for sync UI shows SyncUiDialog and continues with its result; otherwise the
     * model's user is wrapped as a success.
     */
    private void handleOauthModel(final OauthModel om) {
        final Activity activity = activityRef.get();
        if (!ActivityUtils.isActivityAlive(activity)) {
            notifyLoginResult(new Response2<>(3, false,
                    ResUtils.stringId("m4399_error_broken_state"), new UserInfo()));
            return;
        }

        if (om.needsSyncUi()) {
            new SyncUiDialog().show(activity, om,
                    new Callback<UserInfo>() {
                        @Override
                        public void onResult(Response2<UserInfo> w) {
                            handleLoginResult(activity, w);
                        }
                    });
            return;
        }

        handleLoginResult(activity, new Response2<UserInfo>(Response2.SUCCESS, om.user));
    }

    /**
     * The order matters here. The init listener learns the login state first; then, for the listed
     * action codes, previousUser's session is closed and the switch listener fires. After that the
     * saved lastResult goes to the callback, and finally the greeting banner is shown and notices
     * are enabled.
     */
    void finishLogin() {
        if (resultDelivered) return;

        UserInfo user = ActivityStack.getInstance().getUser();
        SdkInitializer.notifyInitFinished(user.isLoggedIn(), user.toUser());

        // Callback onSwitchUserFinished
        if (loginAction == 20
                || loginAction == 24
                || loginAction == 22
                || loginAction == 21
                || loginAction == 23) {
            // previousUser is set only by switchUser; clearSession skips the server call when that
            // user is not logged in, but it always clears coupons.
            LogoutHelper.clearSession(previousUser);
            // The flag passed is true only for action 22.
            OperateCenter.getInstance().getOnInitGlobalListener().
                    onSwitchUserAccountFinished(loginAction == 22, user.toUser());
        }

        notifyLoginResult(lastResult);
        showGreeting(user);
        NoticeManager.getInstance().setEnabled(true);
    }

    /**
     * Users who pass the real-name check skip anti-cheat. All others are marked unverified and
     * checked. An auth failure only shows a toast and leaves the login unfinished, and a result
     * that is neither failed nor acceptable also does nothing.
     */
    private void onLoginVerified(final Activity activity, Response2<UserInfo> w) {
        UserInfo user = w.data();
        // Do not verify the user who has passed realname authentication.
        if ((user.realNameStatus == 3 || user.realNameStatus == 4) && user.realNameFlag == 1) {
            finishLogin();
            ActivityStack.getInstance().getAntiCheat().setVerified(true);
            return;
        }
        ActivityStack.getInstance().getAntiCheat().setVerified(false);

        ActivityStack.getInstance().getAntiCheat().verify(activity, user,
                new Callback<HeartbeatResult>() {
                    @Override
                    public void onResult(Response2<HeartbeatResult> w) {
                        if (AccountStatus.isAuthFailed(w)) {
                            Toaster2.show(w.message());
                            return;
                        }

                        if (AccountStatus.isAcceptable(w)) {
                            LoginManager.this.finishLogin();
                        }
                    }
                });
    }

    /**
     * Opens LoginWebFragment in OperateActivity, titled by whichever entry point started the flow.
     */
    private void openWebLogin(Activity activity, String url) {
        HtmlFragment.builder()
                .withFragment(LoginWebFragment.class)
                .withTitle(titleRes)
                .withUrl(url)
                .start(activity, OperateActivity.class);
    }

    /**
     * Makes the user current and records its username in the account history, which
     * requestLoginPage sends back as usernames.
     */
    private void saveUser(UserInfo user) {
        ActivityStack.getInstance().setUser(user);
        HistoryAccounts.saveAccount(user.username);
    }

    /**
     * Maps the code: 0, 200 and 100 become 16; 22, 18, 20, 23, 607 and 608 pass through; any other
     * code becomes 25. For example, a URL validation failure stays 23, while the code-3
     * broken-state failure becomes 25. Codes 607 and 608 are always reported as failures. The user
     * reported is the stored current user, not the one in w.
     */
    private void notifyLoginResult(Response2<UserInfo> w) {
        if (callback != null) {
            resultDelivered = true;

            UserInfo user = ActivityStack.getInstance().getUser();
            int code = 25;
            if (w.code() == 0
                    || w.code() == 200
                    || w.code() == 100) {
                code = 16;
            } else if (w.code() == 22
                    || w.code() == 18
                    || w.code() == 20
                    || w.code() == 23
                    || w.code() == 607
                    || w.code() == 608) {
                code = w.code();
            }
            boolean success = code == 607
                    || code == 608 ? false : w.isSuccess();

            // The callback is cleared before it is invoked, so a callback that starts a new flow
            // keeps its new callback, and later results in this flow are only logged.
            Callback<UserInfo> reportCallback = callback;
            callback = null;
            reportCallback.onResult(new Response2<>(code, success, w.message(), user));

            // Without setChanged, Observable.notifyObservers does nothing.
            setChanged();
            notifyObservers(user);
        } else {
            Logger.errorIfEnabled("WARNING: Login callback is NULL!");
        }
    }

    /**
     * Shows the user's greeting text in a banner at the top centre with toast animations, and one
     * second after posting asks the banner to close 3000 ms later.
     */
    private void showGreeting(UserInfo user) {
        final TextView greeting = (TextView)
                AppContext.inflate(ResUtils.layoutId("m4399_ope_banner_login_greeting"));
        greeting.setText(user.greeting);
        greeting.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @SuppressLint("RtlHardcoded")
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the check runs only on the first draw;
                        // returning false cancels that draw so it is redone with the new gravity
                        // when the text wraps.
                        greeting.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (greeting.getLineCount() > 1) {
                            greeting.setGravity(Gravity.LEFT);
                        }
                        return false;
                    }
                });

        final Banner banner = Banner.create()
                .setView(greeting)
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                .setAnimations(android.R.style.Animation_Toast)
                .setWidth(AppContext.getContext().getResources()
                        .getDimensionPixelOffset(ResUtils.dimenId("m4399_ope_login_banner_width")))
                .enableAutoClose(1000L);
        // Posted through the view, so closeAfter runs on the UI thread.
        greeting.postDelayed(new Runnable() {
            @Override
            public void run() {
                banner.closeAfter(3000L);
            }
        }, 1000L);
    }

    /**
     * Opens the first of the main and backup URLs that passes validation as the web login, or
     * reports the failure; the progress dialog is closed in both cases.
     */
    final void validateUrls(final Activity activity, final Dialog dialog,
                            final String mainUrl, final String backupUrl,
                            final OauthApi oauthApi) {
        oauthApi.validateLoginUrls(mainUrl, backupUrl, new Callback<String>() {
            @Override
            public void onResult(Response2<String> w) {
                if (w.isSuccess()) {
                    openWebLogin(activity, w.data());
                } else {
                    notifyLoginResult(new Response2<UserInfo>(w));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Does nothing when the activity is gone or there is no dialog; dismiss is wrapped because it
     * can throw once the window is detached.
     */
    private void dismissDialog(Activity activity, Dialog dialog) {
        if (!ActivityUtils.isActivityAlive(activity)
                || dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
