/*
 * Sends heartbeats for the current account, checks each answer's signature and turns it into
 * dialogs, bubbles, popups or countdowns through the controller. postHeartbeat keeps the last
 * activity, user, refresh flag and callback in fields, so a failure dialog's retry can repeat the
 * request. An answer that passes the check goes to the callback, then to handleResponse for its
 * server code, then to handleError, which dismisses or shows the failure dialog. The controller
 * reads dialogShowing and dialogVisible to stop counting play, and refreshing heartbeats echo the
 * token the server last sent.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ConfigModel;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.account.AccountStatus;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatManager {
    private static final String HEARTBEAT_URL = "https://api.operate.example/online/heartbeat";

    /**
     * Token from the latest answer that carried one; empty until then and after reset, a uid
     * change or a 402 answer.
     */
    private String token = "";
    private long uid = -1;
    /**
     * Heartbeat period in the controller's counted units. It starts from the config and follows
     * the server when the server sends a positive value. A failed check puts it back to the config
     * value.
     */
    int interval;

    /**
     * True while a server dialog waits for its answer; set here and by the controller's
     * setSuspended, cleared by onDialogDone and reset.
     */
    boolean dialogShowing;
    /**
     * True while the failure dialog is on screen, driven by its show and dismiss listeners.
     */
    boolean dialogVisible;
    
    /**
     * A bubble held back until the blocking dialog is done, then shown by onDialogDone.
     */
    private BubbleInfo pendingBubble;
    private Callback<HeartbeatResult> callback;
    private UserInfo user;

    private Activity activity;

    /**
     * Consecutive failures, capped at health.failTimes and zeroed by any success code.
     */
    private int retryCount;
    /**
     * Set by the first 202 answer so later 202 answers start no new countdown; reset clears it.
     */
    private boolean secondTry;
    private ExitConfirmDialog dialog;

    HeartbeatManager(AgaController controller) {
        interval = getOperate().getConfig().fcm.heartbeatInterval;
        this.controller = controller;
    }

    private boolean refresh;

    private final AgaController controller;

    private ActivityStack getOperate() {
        return ActivityStack.getInstance();
    }

    void reset() {
        token = "";
        uid = -1;

        dialogShowing = false;
        pendingBubble = null;
        secondTry = false;
    }

    String getUidString() {
        return String.valueOf(uid);
    }

    /**
     * Returns true only when the uid changes, and then drops the token so the new account starts
     * without one; the uid is parsed as a long.
     */
    boolean updateUid() {
        String uid = getOperate().getUser().uid;
        Logger.errorIfEnabled("olduid=%s,newUID=%s", this.uid, uid);
        if (TextUtils.isEmpty(uid)) {
            return false;
        }

        long newUid = Long.parseLong(uid);
        if (this.uid != newUid) {
            this.uid = newUid;
            token = "";
            return true;
        }
        return false;
    }

    void sendHeartbeat() {
        postHeartbeat(getOperate().getActivity(), getOperate().getUser(), true,
                false, null);
    }

    void requestHeartbeat(Activity activity, UserInfo user, boolean refresh,
                          Callback<HeartbeatResult> callback) {
        postHeartbeat(activity, user, refresh, false, callback);
    }

    /**
     * The error flag set here makes any failure show the failure dialog at once instead of after
     * failTimes attempts.
     */
    void requestSilently(Activity activity, UserInfo user,
                         Callback<HeartbeatResult> callback) {
        postHeartbeat(activity, user, false, true, callback);
    }

    private void postHeartbeat(final Activity activity,
                               final UserInfo user,
                               final boolean refresh,
                               final boolean error,
                               final Callback<HeartbeatResult> callback) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // Without an operate config nothing is sent and the callback is never called.
        if (config == null) return;

        this.activity = activity;
        this.user = user;
        this.refresh = refresh;
        this.callback = callback;
        // The stored token is sent only on refreshing requests; other requests send it empty.
        HttpRequest2.get().setUrl(HEARTBEAT_URL)
                .addQueryParam("token", refresh ? token : "")
                .addQueryParam("gid", config.getGameKey())
                .addQueryParam("uid", user.uid)
                .addQueryParam("duration", controller.getDuration() + "")
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", ActivityStack.getVersion())
                .addQueryParam("ptid", getOperate().getConfig().fcm.ptid)
                .addQueryParam("rich_text_tip", "1")
                .addQueryParam("access_token", user.accessToken)
                .executeAsync(new Callback<HttpResponse2>() {
                    @Override
                    public void onResult(Response2<HttpResponse2> t) {
                        // The answer goes to its own request's callback, which a later request
                        // may have replaced in the field.
                        HeartbeatManager.this.callback = callback;
                        HttpResponse2 result = t.getData();
                        // An answer without data counts as a failed check.
                        if (result == null) {
                            handleValidateFailure(error);
                            return;
                        }

                        JSONObject json = result.getJsonBody();
                        String sign = json.optString("sign");
                        // An unsigned body is accepted only when the config does not require
                        // signatures.
                        if (TextUtils.isEmpty(sign)) {
                            if (getOperate().getConfig().fcm.verifySign) {
                                handleValidateFailure(error);
                                return;
                            }
                            handleResult(t.isSuccess(), json);
                            return;
                        }

                        // Newlines and tabs are stripped so the search and hash below work on the
                        // body without them.
                        String rawBody = result.getBodyString().replaceAll("\n", "").replaceAll("\t", "");
                        // Example: {"code":200,"sign":"abc"} loses the segment ,"sign":"abc" and
                        // becomes {"code":200}, whose MD5 with signKey appended must equal abc.
                        if (rawBody.startsWith("{\"sign") || rawBody.contains(",\"sign")) {
                            // The signature is computed over the body without its "sign" entry
                            int begin = rawBody.startsWith("{\"sign") ? 0 : rawBody.indexOf(",\"sign");
                            int end = rawBody.indexOf(sign + "\"") + (sign + "\"").length();
                            String unsigned = rawBody.replace(rawBody.substring(begin, end), "");
                            if (sign.equals(Md5Util.md5(unsigned + getOperate().getConfig().fcm.signKey))) {
                                handleResult(t.isSuccess(), json);
                                return;
                            }
                        }

                        // A body where the sign entry is found in neither form, or whose hash
                        // differs, fails the check.
                        handleValidateFailure(error);
                    }
                });
    }

    /**
     * An answer without a result object is dropped: no callback, no handling, no change to the
     * failure count. Otherwise the caller hears first, then the server code is acted on, then the
     * failure state is updated, where ignoreFailure keeps failure codes from showing the dialog.
     */
    private void handleResult(boolean success, JSONObject json) {
        HeartbeatResult m = new HeartbeatResult();
        JSONObject resultJson = json.optJSONObject("result");
        if (resultJson == null) {
            return;
        }
        String msg = json.optString("message", "success");
        int code = json.optInt("code");
        m.parse(resultJson);

        Response2<HeartbeatResult> response = new Response2<>(new Response2<>(code, success, msg), m);

        if (callback != null) callback.onResult(response);

        handleResponse(response);
        handleError(m.ignoreFailure, false, code);
    }

    /**
     * Reports code 3 with a localized message to the callback, restores the configured interval
     * and counts a failure; error decides whether the dialog shows at once.
     */
    private void handleValidateFailure(boolean error) {
        Response2<HeartbeatResult> response = new Response2<>(3,
                false,
                ResUtils.getString("m4399_ope_anti_sign_validate_failure"));

        if (callback != null) callback.onResult(response);

        interval = getOperate().getConfig().fcm.heartbeatInterval;

        handleError(false, error, response.getCode());
    }

    /**
     * Called when a server dialog finishes. Counting resumes and any held bubble shows with the
     * dialog's parameters. Then the controller's start shows a notice if one is due.
     */
    void onDialogDone(Map<String, Object> params) {
        dialogShowing = false;
        if (pendingBubble != null) {
            controller.launchBubble(activity, pendingBubble, params);
        }
        pendingBubble = null;
        controller.start();
    }

    /**
     * Two paths. The first is taken when a dialog or popup comes with a bubble and no token is
     * held; handleResponse has already stored any token from this answer. Then only the first of
     * dialog, guest auth, manual auth and popup shows, and the bubble waits. Otherwise every
     * present dialog shows. The bubble then waits while dialogShowing is true, which includes a
     * dialog still open from before; if not, it shows at once, followed by the controller's start.
     */
    private void handleHeartbeat(HeartbeatResult m) {
        if ((m.dialog != null || m.authDialog != null || m.reviewDialog != null || m.popup != null)
                && m.bubble != null && token.isEmpty()) {
            pendingBubble = m.bubble;
            if (m.dialog != null) {
                dialogShowing = true;
                controller.launchDialog(activity, m.dialog, m.params);
            } else if (m.authDialog != null) {
                dialogShowing = true;
                controller.launchGuestAuth(activity, m.authDialog, m.params);
            } else if (m.reviewDialog != null) {
                dialogShowing = true;
                controller.launchManualAuth(activity, m.reviewDialog, m.params);
            } else {
                controller.launchPopup(activity, m.popup, m.params);
            }
            // A popup stays up; without one, any earlier popup is dismissed.
            if (m.popup == null) {
                resetController();
            }
        } else {
            if (m.dialog != null) {
                dialogShowing = true;
                controller.launchDialog(activity, m.dialog, m.params);
            }
            if (m.authDialog != null) {
                dialogShowing = true;
                controller.launchGuestAuth(activity, m.authDialog, m.params);
            }
            if (m.reviewDialog != null) {
                dialogShowing = true;
                controller.launchManualAuth(activity, m.reviewDialog, m.params);
            }
            if (m.popup == null) {
                resetController();
            } else {
                controller.launchPopup(activity, m.popup, m.params);
            }

            if (dialogShowing) {
                pendingBubble = m.bubble;
            } else {
                if (m.bubble != null) {
                    controller.launchBubble(activity, m.bubble, m.params);
                }
                controller.start();
            }
        }
    }

    /**
     * Sends counted play as its own request; the stored count is zeroed whatever the answer is.
     */
    private void reportDuration(int duration) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) return;

        HttpRequest2.get().setUrl(HEARTBEAT_URL)
                .addQueryParam("token", token)
                .addQueryParam("gid", config.getGameKey())
                .addQueryParam("uid", user.uid)
                .addQueryParam("duration", duration + "")
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", ActivityStack.getVersion())
                .addQueryParam("ptid", getOperate().getConfig().fcm.ptid)
                .addQueryParam("access_token", user.accessToken)
                .executeAsync(HeartbeatResult.class, new Callback<HeartbeatResult>() {
                    @Override
                    public void onResult(Response2<HeartbeatResult> t) {
                        AntiPrefs.setCount(getUidString(), 0);
                    }
                });
    }

    private void handleResponse(Response2<HeartbeatResult> response) {
        HeartbeatResult m = response.getData();
        // When the first token for this uid arrives while a stored count is positive, that count
        // is reported separately before the token is kept.
        if (m != null && !TextUtils.isEmpty(m.token)) {
            int duration = AntiPrefs.getCount(getUidString());
            if (TextUtils.isEmpty(token) && duration > 0) {
                reportDuration(duration);
            }

            token = m.token;
        }
        if (m != null && m.interval > 0 && m.interval != interval) {
            Logger.errorIfEnabled("interval update =%s", interval);
            interval = m.interval;
        }
        // 200 and 100 both end in the controller's start; 100 first cancels the countdown, sets
        // play to -1 and makes this manager forget uid and token. 203 shows what it carries and
        // cancels the countdown. 402 drops the token so the next heartbeat goes without one.
        switch (response.getCode()) {
            case 200:
                controller.start();
                resetController();
                break;
            case 201:
                if (m == null) {
                    controller.start();
                    resetController();
                    return;
                }
                handleHeartbeat(m);
                break;
            case 202:
                if (m == null) {
                    controller.start();
                    resetController();
                    break;
                }
                // controller.cancel resets this manager and clears dialogShowing, so the flag is
                // set after it.
                if (m.dialog != null && m.dialog.mustRead) {
                    controller.cancel();
                    controller.launchDialog(activity, m.dialog, m.params);
                    dialogShowing = true;
                    resetController();
                    break;
                }

                // secondTry stays set until reset, so a repeated 202 neither starts another
                // countdown nor shows its dialogs again.
                if (!secondTry) {
                    if (m.countdownDialog != null && m.countdown != null)
                        controller.launchDialogForResult(activity, m.countdownDialog, m.params, m.countdown, m.countdownDuration);
                    handleHeartbeat(m);
                    secondTry = true;
                }
                break;
            case 203:
                // Returning here, unlike the 202 break, leaves the stored count as it is.
                if (m == null) {
                    resetController();
                    return;
                }
                handleHeartbeat(m);
                controller.stop();
                break;
            case 100:
                controller.cancel();
                controller.start();
                resetController();
                break;
            case 402:
                token = "";
                break;
            default:
                break;
        }
        // Every path except the early returns for 201 and 203 without data zeroes the stored count
        // here.
        AntiPrefs.setCount(getUidString(), 0);
    }

    private void resetController() {
        controller.reset();
    }

    /**
     * Any open failure dialog is dismissed first. Codes 100 and 200 to 203 count as success and
     * zero retryCount; every other code goes to showErrorOption.
     */
    private void handleError(boolean disable, boolean popup, int status) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (status == 100 || status == 200 || status == 201 || status == 202
                || status == 203) {
            retryCount = 0;
        } else {
            showErrorOption(disable, popup);
        }
    }

    /**
     * With health disabled the login is finished instead, and with disable set nothing happens.
     * Otherwise failures are counted up to failTimes, and the dialog shows when popup is set or
     * the count reaches failTimes. With failTimes 3 the third failure shows it, and as the count
     * stays at 3, so does each later one. A null button array gives a dialog without option texts;
     * an empty one shows nothing.
     */
    private void showErrorOption(boolean disable, boolean popup) {
        ConfigModel.HealthConfig config = getOperate().getConfig().health;
        if (!config.enabled) {
            AccountStatus.finishLogin();
        } else if (!disable) {
            if (retryCount < getOperate().getConfig().health.failTimes)
                retryCount++;

            if (popup || retryCount == config.failTimes) {
                ConfigModel.HealthConfig.ButtonEntity[] buttons = config.buttons;
                if (buttons == null) {
                    showConfirmDialog(popup, null, null, null, null);
                } else if (buttons.length > 1) {
                    // Only the first two buttons are used.
                    ConfigModel.HealthConfig.ButtonEntity entity1 = buttons[0];
                    ConfigModel.HealthConfig.ButtonEntity entity2 = buttons[1];
                    showConfirmDialog(popup, entity1 != null ? entity1.name : null,
                            entity2 != null ? entity2.name : null,
                            entity1 != null ? entity1.action : null,
                            entity2 != null ? entity2.action : null);
                } else if (buttons.length > 0) {
                    ConfigModel.HealthConfig.ButtonEntity entity = buttons[0];
                    showConfirmDialog(popup, entity != null ? entity.name : null, null,
                            entity != null ? entity.action : null, null);
                }
            }
        }
    }

    /**
     * The dialog is kept in a field so handleError can dismiss it on the next answer; its show and
     * dismiss listeners drive dialogVisible.
     */
    private void showConfirmDialog(final boolean popup, String option1, String option2,
                                   final String action1, final String action2) {
        final ConfigModel.HealthConfig config = getOperate().getConfig().health;

        dialog = new ExitConfirmDialog(getOperate().getActivity(),
                new AbsDialog.DialogParams().setTitle(config.title).setPositiveText(
                        option1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogOption(popup, action1, dialog);
                            }
                        }).setNegativeText(option2,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogOption(popup, action2, dialog);
                            }
                        }), config.content);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogVisible = false;
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogVisible = true;
            }
        });

        dialog.show();
    }

    private void onDialogOption(boolean popup,
                                String action,
                                DialogInterface dialog) {
        // retry repeats the last request with the fields postHeartbeat stored, passing popup as
        // the error flag so another failure shows the dialog again at once. exit_popup closes the
        // dialog. kill_process tears down and ends the process. Any other action does nothing
        // here.
        switch (action) {
            case "retry":
                postHeartbeat(activity, user, refresh, popup, callback);
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                getOperate().getAntiCheat().destroy();
                getOperate().getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            default:
                break;
        }
    }

    /**
     * Dismissal is delayed by 800 ms, and dialogVisible stays true until the real dismiss runs.
     * new Handler() binds to the calling thread's looper, so dismiss must be called from a looper
     * thread.
     */
    private static class ExitConfirmDialog extends ConfirmDialog {

        public ExitConfirmDialog(Activity activity, //NOSONAR
                                 AbsDialog.DialogParams params,
                                 CharSequence text) {
            super(activity, params, text);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ExitConfirmDialog.super.dismiss();
                }
            }, 800L);
        }
    }
}
