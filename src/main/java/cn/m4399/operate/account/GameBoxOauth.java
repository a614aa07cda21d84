/*
 * Hands login to an external game center app and turns its answer into an OAuth result for
 * LoginManager. launchGameBox starts the app for a result, passing client, game, device and user
 * extras. The hosting fragment forwards onActivityResult to handleActivityResult, which reads the
 * returned refresh token and uid and logs in with them. If the server asks for verification, a
 * verify dialog collects a captcha and the refresh is posted again, possibly more than once. Once
 * a result with the matching request code arrives, each branch ends by passing a Response2 to
 * LoginManager.onOauthResult and finishing the given activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ChainMap;
import cn.m4399.operate.EventTracker;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.support.network.HttpRequest2;

class GameBoxOauth {
    /**
     * Argument key under which LoginWebFragment reads the intent action used to launch the app.
     */
    static final String KEY_ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";

    private static final String OAUTH_REFRESH_URL =
            "https://m.api.example/openapiv2/oauth-getinfobyrefresh.html";
    /**
     * Request code checked in handleActivityResult; results with any other code are ignored there.
     */
    private static final int REQUEST_CODE_GAMEBOX = 520;

    /**
     * Reports the failed refresh before passing the result on; otherwise it does the same as
     * finishWithResult.
     */
    private void finishOauthFailure(Activity owner, Response2<OauthModel> result) {
        new EventTracker().setAction("login.auth.refresh_token")
                .putActivity(owner).putStatusCode(result.getCode())
                .putErrorResponse(result.getMessage()).report();

        LoginManager.getInstance().onOauthResult(result);

        owner.finish();
    }

    void launchGameBox(Fragment owner, String oauthAction) {
        Intent intent = new Intent(oauthAction);
        intent.setPackage("com.m4399.gamecenter");
        ActivityStack env = ActivityStack.getInstance();
        intent.putExtra("client_id", env.getConfig().oauth.clientId);
        intent.putExtra("game_id", env.getConfig().game.gameId);
        intent.putExtra("device_id", env.getDeviceName());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        intent.putExtra("channel", env.getDeviceModel());
        // Extras sent to the app. The reply is read for the udid, uid and refresh_token extras in
        // handleActivityResult and handleGameBoxResult.
        intent.putExtra("uid", env.getUser().activated);

        Activity activity = owner.getActivity();
        Logger.debugLog("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(), intent.getExtras());
        // With a dead or missing activity, nothing is started and only an error is logged, so no
        // result will arrive.
        if (ActivityUtils.isActivityAlive(activity)) {
            try {
                owner.startActivityForResult(intent, REQUEST_CODE_GAMEBOX);

                AppContext.TransitionConfig config = AppContext.getOptions();
                activity.overridePendingTransition(config.enterAnim, config.exitAnim);
            } catch (Exception e) {
                // Any failure to start, such as no activity handling the intent, shows a toast and
                // reports the intent and error. The login is not finished on this path.
                Toaster2.show(ResUtils.stringId("m4399_ope_game_box_start_error"));
                e.printStackTrace();

                new EventTracker()
                        .setAction("operate.gamebox.launch_app")
                        .putIntent(intent).putThrowable(e)
                        .putEntry(activity.getClass().getSimpleName())
                        .report();
            }
        } else {
            Logger.logErrorMessage("Use GameBox Intent, startGameBoxOauth activity un Valid");
        }
    }

    void handleActivityResult(final Activity target, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_GAMEBOX) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The returned udid becomes the stored device id before any refresh request is
                // made.
                ActivityStack.getInstance().setDeviceId(data.getStringExtra("udid"));
                handleGameBoxResult(target, data);
            } else {
                new EventTracker().setAction("login.auth.refresh_token")
                        .putIntent(data).putStatusCode(resultCode).report();
                // A reply that is not RESULT_OK, or has no data, is reported and ends the login
                // with code 18 and the user-cancelled message.
                finishWithResult(target,
                        new Response2<OauthModel>(18, false,
                                ResUtils.stringId("m4399_ope_account_login_user_cancelled")));
            }
        }
    }

    private void handleGameBoxResult(Activity owner, Intent data) {
        String uid = "";
        // The uid extra may be a String or a number. A failed cast falls back to getLongExtra, so
        // an extra of 12345L becomes "12345". Without the extra, uid stays empty.
        if (data.hasExtra("uid")) {
            try {
                uid = (String) data.getExtras().get("uid");
            } catch (Exception e) {
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }
        refreshLogin(owner, data.getStringExtra("refresh_token"), uid);
    }

    private void refreshLogin(final Activity owner, final String refreshToken, final String uid) {
        // Logs in with the refresh token and uid. A failure is reported and ends the login; a
        // success goes on to the verification check.
        ActivityStack.getInstance().loginAccount(refreshToken, uid, new Callback<OauthModel>() {
            @Override
            public void onResult(Response2<OauthModel> result) {
                if (result.isSuccess()) {
                    handleRefreshResult(owner, result, refreshToken, uid);
                } else {
                    finishOauthFailure(owner, result);
                }
            }
        });
    }

    private void handleRefreshResult(final Activity owner, final Response2<OauthModel> result,
                                     final String refreshToken, final String uid) {
        final OauthModel oauth = result.getData();
        // When verification is required, the captcha from the dialog is posted with the same
        // refresh token and uid, and that response comes back here. This means verification can be
        // requested more than once.
        if (oauth.needsVerify()) {
            new VerifyDialogFactory().show(owner, oauth.verifyModel, uid,
                    new Callback<VerifyResult>() {
                        @Override
                        public void onResult(Response2<VerifyResult> result) {
                            if (result.isSuccess()) {
                                requestRefreshWithCaptcha(owner, refreshToken, uid, result.getData());
                            } else {
                                // A failed verification is wrapped as an OauthModel response and
                                // ends the login without a report.
                                finishWithResult(owner, new Response2<OauthModel>(result));
                            }
                        }
                    });
        } else {
            finishWithResult(owner, result);
        }
    }

    private void requestRefreshWithCaptcha(final Activity owner, final String refreshToken,
                                           final String uid, VerifyResult verify) {
        // The body of the captcha refresh holds the captcha, the original refresh token, and the
        // device properties for the uid.
        ChainMap<String, String> params = new ChainMap<String, String>()
                .with("captcha", verify.getCaptcha())
                .with("refresh_token", refreshToken)
                .with("device", ActivityStack.getInstance().getDeviceProperty(uid));

        HttpRequest2.post().setUrl(OAUTH_REFRESH_URL).addBodyParams(params)
                .executeAsync(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Response2<OauthModel> result) {
                        if (result.isSuccess()) {
                            handleRefreshResult(owner, result, refreshToken, uid);
                        } else {
                            finishOauthFailure(owner, result);
                        }
                    }
                });
    }

    private void finishWithResult(Activity owner, Response2<OauthModel> result) {
        // Hands the result to LoginManager before finishing the activity that hosted the flow.
        LoginManager.getInstance().onOauthResult(result);

        owner.finish();
    }
}
