/*
 * Counts play time for the signed-in account and runs the anti-addiction flow around it. init
 * builds the dialog presenter, the heartbeat manager and the watch timer, so it must run before
 * any other call. On each tick the timer calls setPaused. That adds step to elapsed and to the
 * stored count under the uid, and posts a heartbeat once elapsed crosses into a new interval. The
 * heartbeat manager answers through the AgaController methods here, which show notices, bubbles,
 * dialogs and popups; launchDialogForResult runs a countdown that ends in a blocking dialog.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ManualAuthInfo;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.account.AccountStatus;
import cn.m4399.operate.account.notice.NoticeManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntiController implements AgaController {
    /**
     * Runs both the heartbeat task and the countdown task; startWatch clears what is queued on it
     * so a heartbeat queued for an earlier account does not fire.
     */
    private final MainThreadScheduler taskRunner = new MainThreadScheduler();
    private HeartbeatManager heartbeat;
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            heartbeat.sendHeartbeat();
        }
    };

    private AgaDialogPresenter dialogs;
    private WatchTimer timer;

    private static final int DEFAULT_PERIOD = 1000;
    private static final int DEFAULT_STEP = 5;
    /**
     * Counted play since the watch started: startWatch sets it to 1, destroy and cancel set it to
     * -1, and getDuration sends it as the heartbeat's duration.
     */
    private int elapsed = 1;
    private int step = DEFAULT_STEP;

    @Override
    public int getDuration() {
        return elapsed;
    }

    /**
     * Tears down in order. Ticks stop first so nothing is counted meanwhile, then open dialogs
     * close and the countdown is cancelled. Last, the heartbeat manager forgets its token and uid,
     * so the next updateUid reports a change for any uid.
     */
    public void destroy() {
        Logger.printChunked("anti destroy");
        timer.stop();
        stopWatch();
        stop();
        elapsed = -1;
        heartbeat.reset();
    }

    public void stopWatch() {
        dialogs.dismissAll();
        setSuspended(false);
    }

    /**
     * A day marker is stored under today's formatted date. The first init of a day finds it unset,
     * wipes every stored count, the per-uid play counts included, and sets the marker to 1 so
     * later inits that day keep the counts.
     */
    public void init() {
        String now = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        if (AntiPrefs.getCount(now) == 0) {
            AntiPrefs.clearCounts();
            AntiPrefs.setCount(now, 1);
        }

        dialogs = new AgaDialogPresenter(this);
        heartbeat = new HeartbeatManager(this);
        timer = new WatchTimer(this);
    }

    private void startWatch(boolean needSendHb) {
        // updateUid is true only when the current uid is non-empty and differs from the held one;
        // after destroy the held uid is -1, so restart starts the watch for any signed-in uid.
        if (!heartbeat.updateUid()) {
            return;
        }
        Logger.printChunked("start watch");
        timer.start();
        // Drops anything queued for the earlier account before counting from 1 again.
        taskRunner.clearAll();
        elapsed = 1;
        // False when the caller sends its own first heartbeat, as verify does.
        if (needSendHb)
            taskRunner.post(checkTask);
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Read by CountdownTask, which stands still while this is true; it is separate from
     * dialogShowing, which setSuspended drives.
     */
    private boolean paused;
    /**
     * Suspending sets the heartbeat manager's dialogShowing, which makes setPaused skip counting
     * until the dialog is done.
     */
    public void setSuspended(boolean suspended) {
        heartbeat.dialogShowing = suspended;
    }

    public void restart(boolean needSendHb) {
        destroy();
        startWatch(needSendHb);
    }

    public void requestHeartbeat(Activity activity, final UserInfo user, boolean refresh, final Callback<HeartbeatResult> callback) {
        heartbeat.requestHeartbeat(activity, user, refresh, new Callback<HeartbeatResult>() {
            @Override
            public void onResult(Response2<HeartbeatResult> t) {
                // Only a successful answer records the user as the current account; the caller's
                // callback gets every answer either way.
                if (AccountStatus.isSuccess(t)) {
                    AppContext.setAccount(new AppContext.Account().setId(user.getUid()).setName(user.getName()).setState(user.state));
                }
                callback.onResult(t);
            }
        });
    }

    @Override
    public void stop() {
        if (countdown != null) countdown.cancel();
    }

    /**
     * A login hands its account to the anti-addiction check: the watch loop starts for the new
     * account and the first heartbeat tells the login whether it may go on.
     */
    public void verify(Activity activity, UserInfo user, Callback<HeartbeatResult> callback) {
        restart(false);
        requestHeartbeat(activity, user, false, callback);
    }

    /**
     * An account that passed the real-name check is not watched: the loop of an earlier account
     * stops.
     */
    public void setVerified(boolean verified) {
        if (verified) {
            destroy();
        }
    }

    /**
     * Re-checks the account after its real name changed, with the heartbeat handling as usual.
     */
    public void check(Activity activity, UserInfo user, boolean refresh, Callback<HeartbeatResult> callback) {
        requestHeartbeat(activity, user, refresh, callback);
    }

    /**
     * After a passed re-check the dialogs that held play close and the count goes on.
     */
    public void finishCheck() {
        stopWatch();
    }

    public void requestHeartbeatSilently(Activity activity, UserInfo user, Callback<HeartbeatResult> callback) {
        heartbeat.requestSilently(activity, user, callback);
    }

    @Override
    public void start() {
        NoticeManager.getInstance().showNoticeIfNeeded();
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        // No play is counted while the session is invalid, while a server dialog waits, or while
        // the failure dialog is visible.
        if (paused || heartbeat.dialogShowing || heartbeat.dialogVisible) {
            return;
        }
        elapsed += step;
        AntiPrefs.addCount(heartbeat.getUidString(), step);
        // A heartbeat goes out when elapsed lands in the first step of a new interval: with
        // interval 60 and step 5, elapsed runs 1, 6, ..., 56, 61, and 61 % 60 = 1 < 5 posts the
        // task.
        if (elapsed % heartbeat.interval < step)
            taskRunner.post(checkTask);
    }

    @Override
    public void reset() {
        dialogs.dismissPopup();
    }

    @Override
    public void launchBubble(Activity activity, BubbleInfo m,
                           Map<String, Object> jsParams) {
        Logger.errorIfEnabled("onBubbleShow->=%s", m);
        if (TextUtils.isEmpty(m.text))
            return;

        dialogs.showBubble(activity, m, jsParams);
    }

    @Override
    public void launchDialog(Activity activity, NoticeInfo dialog,
                             Map<String, Object> jsParams) {
        boolean show = true;
        // With onlyFirst the flag is stored per uid whether or not the dialog shows, so each uid
        // sees it at most once while the stored flag lasts; the guest-auth and manual-auth
        // launchers below use the same rule under their own keys.
        if (dialog.onlyFirst) {
            String key = ActivityStack.getInstance().getUser().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            show = !PrefsStore.loadBoolean(key, false);
            PrefsStore.saveBoolean(key, true);
        }

        Logger.errorIfEnabled("onDialogShow->show=%s,dialog=%s", show, dialog);
        if (show) {
            dialogs.showAgaDialog(activity, dialog, jsParams);
        }
    }

    @Override
    public void launchGuestAuth(Activity activity, PageConfig inputPanel,
                            Map<String, Object> jsParams) {
        boolean show = true;
        if (inputPanel.onlyFirst) {
            String key = ActivityStack.getInstance().getUser().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            show = !PrefsStore.loadBoolean(key, false);
            PrefsStore.saveBoolean(key, true);
        }

        Logger.errorIfEnabled("onAntiAuthDialogShow->show=%s,dialog=%s", show, inputPanel);
        if (show) {
            dialogs.showGuestAuth(activity, inputPanel, jsParams, null);
        }
    }

    @Override
    public void launchManualAuth(Activity activity, ManualAuthInfo dialog,
                           Map<String, Object> jsParams) {
        boolean show = true;
        if (dialog.onlyFirst) {
            String key = ActivityStack.getInstance().getUser().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            show = !PrefsStore.loadBoolean(key, false);
            PrefsStore.saveBoolean(key, true);
        }

        Logger.errorIfEnabled("onManualCheckDialogShow->show=%s,dialog=%s", show, dialog);
        if (show) {
            dialogs.showManualAuth(activity, dialog, jsParams, null);
        }
    }

    @Override
    public void launchPopup(Activity activity, PopupConfig popupConfig,
                           Map<String, Object> jsParams) {
        dialogs.showPopup(activity, popupConfig, jsParams);
    }

    private CountdownTask countdown;

    @Override
    public void launchDialogForResult(Activity activity, NoticeInfo dialog,
                                      Map<String, Object> jsParams, final HeartbeatResult.CountdownConfig config,
                                      int delayDuration) {
        // Only one countdown runs at a time: a new one cancels the old before it is posted to run
        // every DEFAULT_PERIOD * DEFAULT_STEP = 5000.
        if (countdown != null) countdown.cancel();
        countdown = new CountdownTask(activity, dialog, jsParams, config, delayDuration);
        taskRunner.postPeriodic(countdown, DEFAULT_PERIOD * DEFAULT_STEP);
    }

    @Override
    public void updateParams(Map<String, Object> jsParams) {
        heartbeat.onDialogDone(jsParams);
    }

    /**
     * Like destroy, but the watch timer keeps ticking and open dialogs stay; the heartbeat
     * manager's reset still clears its token, uid and dialogShowing.
     */
    @Override
    public void cancel() {
        stop();
        elapsed = -1;
        heartbeat.reset();
    }

    /**
     * Counts remaining down by DEFAULT_STEP on each run and shows the bubble configured for each
     * threshold it reaches; at zero it suspends counting, shows the dialog and cancels itself.
     */
    private class CountdownTask implements Runnable {
        private final HeartbeatResult.CountdownConfig config;
        private final Activity activity;
        private final NoticeInfo dialog;
        private final Map<String, Object> params;
        private int remaining;
        private boolean finished;

        private CountdownTask(Activity activity, NoticeInfo dialog,
                              Map<String, Object> params, HeartbeatResult.CountdownConfig config, int delayDuration) {
            this.config = config;
            this.dialog = dialog;
            this.remaining = delayDuration;
            this.params = params;
            this.activity = activity;
        }

        private void cancel() {
            finished = true;
            remaining = 0;
            taskRunner.removeCallback(this);
        }

        @Override
        public void run() {
            // While the controller is paused the run returns before the decrement, so the
            // countdown does not advance.
            if (finished || paused) {
                return;
            }

            // The decrement happens inside this log call's argument, so dropping the line would
            // stop the countdown.
            Logger.errorIfEnabled("count down remain =%s", remaining -= DEFAULT_STEP);
            // Example with delayDuration 65 and steps 60 and 30: runs leave 60 (bubble for 60),
            // then 55 to 35 (nothing), then 30 (bubble for 30); at 0 the dialog shows and the task
            // cancels.
            int target = findStep(remaining, config.steps);
            if (target > 0) {
                BubbleInfo m = config.bubbles.get(target);
                if (m != null) {
                    dialogs.showBubble(activity, m, params);
                }
            } else if (target == 0) {
                setSuspended(true);
                dialogs.showAgaDialog(activity, dialog, params);
                cancel();
            }
        }

        /**
         * Returns 0 once nothing is left, -1 when no window matches, or else the threshold whose
         * window (threshold - DEFAULT_STEP, threshold] holds remaining. The window is as wide as
         * the per-run decrement, so at most one run hits each threshold.
         */
        private int findStep(int remaining, List<Integer> steps) {
            if (remaining <= 0)
                return 0;
            for (int threshold : steps) {
                if (remaining <= threshold && remaining > threshold - DEFAULT_STEP)
                    return threshold;
            }
            return -1;
        }
    }
}
