/*
 * Static entry points for the SDK's public features: login and account switching, user center,
 * forum and game pages, upgrades, result listeners, phone binding and the report dialog. Most
 * methods first run guard helpers, which log through Log.e and return false for a dead activity, a
 * null or empty argument, an uninitialized SDK or a logged-out user; the method then returns
 * silently. login and switchAccount instead report failure code 21 with an empty User to their
 * listener. Session state and configuration come from the ActivityStack singleton, read through
 * getSession.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Map;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.main.bindphone.BindPhoneHelper;
import cn.m4399.operate.upgrade.UpgradeController;
import cn.m4399.operate.upgrade.UpgradeModel;

/**
 * Quickly use API of the operation SDK.
 */
public class OperateFacade {

    /**
     * Initialize the operation SDK after checking the arguments.
     */
    public static void init(Activity act, OperateConfig config,
                            final OperateCenter.OnInitGlobalListener listener) {
        // The checks short-circuit in order, so config.getGameKey runs only after config is known
        // to be non-null.
        if (!checkActivity(act)
                || !checkNotNull(config, "OpeConfig config")
                || !checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")
                || !checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            return;
        }

        SdkInitializer.init(act, config);
    }

    public static void switchAccount(Activity act, final OperateCenter.OnLoginFinishedListener listener) {
        // A null listener cannot be told about a failure, so this is the one check that returns
        // without a callback.
        if (!checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }

        if (!checkActivity(act) || !isInited()) {
            listener.onLoginFinished(false, 21, new User());
            return;
        }

        // Passes code 20 to AccountLauncher.relogin. The callback maps the UserInfo to a User, or
        // uses an empty User when the response has no data.
        AccountLauncher.relogin(act, 20, new Callback<UserInfo>() {
            @Override
            public void onResult(Response2<UserInfo> response) {
                User user = response.getData() == null ? new User(): response.getData().toUser();
                listener.onLoginFinished(response.isSuccess(), response.getCode(), user);
            }
        });
    }

    /**
     * Determine whether the user is validated.
     *
     * @return True if the user is validated, false otherwise.
     * @see OperateFacade#logout()
     */
    public static boolean isLoggedIn() {
        if (isInited()) {
            return getSession().isLoggedIn();
        }
        return false;
    }

    /**
     * Logouts the current user.
     */
    public static void logout() {
        if (isInited()) {
            AccountLauncher.logout(false);
        }
    }

    /**
     * Opens the user center.
     *
     * @param act Activity pointer.
     */
    public static void openUserCenter(Activity act) {
        if (!checkActivity(act) || !isInited()) {
            return;
        }
        // The game uin from the session config selects the user center page.
        String uin = getSession().getConfig().game.uin;
        new ActionRouter().toUserCenter(uin).open(act);
    }

    /**
     * @param act Activity pointer.
     */
    public static void openGameBox(Activity act) {
        // Runs with no activity or initialization checks.
        new ActionRouter().openGameBoxApp(act);
    }

    /**
     * @param act Activity pointer.
     */
    public static void openGameCenter(Activity act) {
        if (!checkActivity(act) || !isInited()) {
            return;
        }
        new ActionRouter().toGameDetails().open(act);
    }

    /**
     * Opens the forum page, if the game has one.
     *
     * @param act Activity pointer.
     */
    public static void openForum(Activity act) {
        if (!checkActivity(act) || !isInited()) {
            return;
        }
        // Without a forum, the user gets a short toast and no page opens.
        final boolean hasForum = getSession().getConfig().game.hasForum;

        if (!hasForum) {
            Toast.makeText(act, ResUtils.getString(ResUtils.string("m4399_ope_main_game_have_no_forum")),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        new ActionRouter().toGameForums().open(act);
    }


    public static void login(Activity act, final OperateCenter.OnLoginFinishedListener listener) {
        if (!checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }

        if (!checkActivity(act) || !isInited()) {
            listener.onLoginFinished(false, 21, new User());
            return;
        }

        // A login finished less than three seconds ago is reported again
        if (checkUserValid() && System.currentTimeMillis() - getSession().getLastLoginTime() < 3000) {
            listener.onLoginFinished(true, 16, getCurrentUser());
            return;
        }

        // The session is pointed at this activity before AccountLauncher.login starts; login
        // receives code 10.
        getSession().updateActivity(act);
        AccountLauncher.login(act, 10, new Callback<UserInfo>() {
            @Override
            public void onResult(Response2<UserInfo> response) {
                User user = response.getData() == null ? new User(): response.getData().toUser();
                listener.onLoginFinished(response.isSuccess(), response.getCode(), user);
            }
        });
    }

    private static ActivityStack getSession() {
        return ActivityStack.getInstance();
    }

    /**
     * @see UpgradeProgress
     */
    public static void startGameUpgradeSilently(UpgradeInfo gui,
                                                UpgradeProgress<Void> progress) {
        // The activity is taken from the session, not from a parameter. gui must actually be an
        // UpgradeModel, or the later cast throws ClassCastException.
        if (!checkActivity(getSession().getActivity())
                || !checkNotNull(gui, "GameUpgradeInfo gui")
                || !checkNotNull(progress, "UpgradeProgress<Void> progress")) {
            return;
        }

        if (!isInited()) {
            return;
        }
        UpgradeController.installOrMerge((UpgradeModel) gui, progress);
    }

    /**
     * @param act Activity pointer.
     */
    public static void openHome(Activity act) {
        if (!checkActivity(act) || !isInited()) {
            return;
        }
        // A gameId of zero or less shows a toast instead of opening the game tab.
        final int gameId = getSession().getConfig().game.gameId;
        if (gameId <= 0) {
            Toast.makeText(act, ResUtils.getString(ResUtils.string("m4399_ope_main_empty_no_inited")),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        new ActionRouter().toGameTab().open(act);
    }

    /**
     * Gets the user information object for this login user.
     *
     * @return User information. If the SDK is not inited, it's empty User object.
     */
    public static User getCurrentUser() {
        // When the SDK is not initialized, a new empty User is returned instead of null.
        if (isInited()) {
            return AccountLauncher.getCurrentUser();
        }
        return new User();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Helper
    //
    ///////////////////////////////////////////////////////////////////////////

    private static boolean isInited() {
        // Logs an error on every call that finds the SDK uninitialized, so each failed guarded
        // call logs once.
        boolean inited = SdkInitializer.isInitialized();

        if (!inited) {
            Log.e(ActivityStack.packageName,
                    ActivityStack.packageName + " not inited");
        }
        return inited;
    }

    public static void quitGame(Activity act, OperateCenter.OnQuitGameListener listener) {
        if (!checkActivity(act) || !checkNotNull(listener, "OperateCenter.OnQuitGameListener")) {
            return;
        }

        if (!isInited()) {
            return;
        }

        new QuitGameDialog().show(act, listener);
    }

    public static void checkUpgrade(Activity act, UpgradeProgress<UpgradeInfo> progress) {
        if (!checkActivity(act) || !checkNotNull(progress, "UpgradeProgress<UpgradeInfo> progress")) {
            return;
        }

        if (!isInited()) {
            return;
        }

        // With upgrades disabled in the config, progress finishes at once with
        // STATUS_AUTO_CHECK_ONLY and a model carrying the same code and message. UpgradeController
        // is not called.
        if (getSession().getConfig().upgrade.disabled) {
            final String msg = ResUtils
                    .getString(ResUtils.string("m4399_ope_upd_check_error_customized_disabled"));
            progress.onFinished(UpgradeInfo.STATUS_AUTO_CHECK_ONLY, msg,
                    new UpgradeModel().setCode(UpgradeInfo.STATUS_AUTO_CHECK_ONLY).setMessage(msg));
            return;
        }
        UpgradeController.checkForUpdate(progress);
    }

    /**
     * @see UpgradeProgress
     */
    public static void startGameUpgrade(UpgradeInfo gui, UpgradeProgress<Void> progress) {
        if (!checkActivity(getSession().getActivity())
                || !checkNotNull(gui, "GameUpgradeInfo gui")
                || !checkNotNull(progress, "AlProgress<Void> progress")) {
            return;
        }

        if (!isInited()) {
            return;
        }
        // As in the silent variant, gui must be an UpgradeModel; here the controller downloads
        // instead of installing or merging.
        UpgradeController.download((UpgradeModel) gui, progress);
    }

    public static void openActivityDetail(Activity act, int activityId, String extra) {
        if (!checkActivity(act) || !isInited()) {
            return;
        }
        new ActionRouter().toActivityDetail(activityId, extra).open(act);
    }

    public static void openCoupon(Activity act) {
        if (!checkActivity(act) || !isInited()) {
            return;
        }
        new ActionRouter().toCoupon("").open(act);
    }

    public static void openForumPost(Activity act, int threadId) {
        final boolean hasForum = getSession().getConfig().game.hasForum;

        if (!hasForum) {
            Toast.makeText(act, ResUtils.getString(ResUtils.string("m4399_ope_main_game_have_no_forum")),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The forum id comes from the same session config as hasForum, and the fixed tag
        // extra_main_api is passed along with the thread id.
        new ActionRouter().toPostDetail(threadId, ActivityStack.getInstance().getConfig().game.forumId, "extra_main_api").open(act);
    }

    public static void addResultListener(String protocolCode, OpeResultListener listener) {
        // Listeners added before initialization are dropped without any callback.
        if (isInited()) {
            EntryActionRouter.requestEntry(protocolCode, listener);
        }
    }

    public static int handleResult(String deeplink, Intent intent) {
        // Routes without any guard and returns EntryActionRouter's result unchanged.
        return EntryActionRouter.route(deeplink, intent);
    }

    public static void bindPhone(Activity act, OpeResultListener listener) {
        if (!checkActivity(act)
                || !isInited()
                || !checkUserValid()
                || !checkNotNull(listener, "bindPhone OpeResultListener listener")) {
            return;
        }

        // The listener is stored in the session before the request starts, and is also passed to
        // BindPhoneHelper.
        getSession().setResultListener(listener);
        BindPhoneHelper.requestBindPhone(act, listener);
    }

    public static void observeBindPhone(OpeResultListener listener) {
        if (!isInited()
                || !checkUserValid()
                || !checkNotNull(listener, "bindPhoneState OpeResultListener listener")) {
            return;
        }

        // Requires initialization and a logged-in user; BindPhoneHelper delivers the status to the
        // listener.
        BindPhoneHelper.queryBindStatus(listener);
    }


    public static void openExtension(Activity act, Map<String, String> paramsMixed) {
        if (!checkActivity(act) || !isInited() || !checkUserValid()) {
            return;
        }

        // paramsMixed is passed unchanged to the report dialog.
        ComplaintHelper.showReportDialog(act, paramsMixed);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Check and guard
    //
    ///////////////////////////////////////////////////////////////////////////

    private static boolean checkNotNull(Object anyArgs, String name) {
        // The name is used only to label the logged error.
        boolean result = anyArgs != null;
        if (!result) {
            Log.e(ActivityStack.packageName, name + " cannot be null");
        }
        return result;
    }

    private static boolean checkNotEmpty(String str, String name) {
        boolean result = !TextUtils.isEmpty(str);
        if (!result) {
            Log.e(ActivityStack.packageName, name + " cannot be empty");
        }
        return result;
    }

    private static boolean checkActivity(Activity act) {
        // ActivityUtils.isActivityAlive decides; the logged message covers both null and finishing
        // activities.
        boolean result = ActivityUtils.isActivityAlive(act);
        if (!result) {
            Log.e(ActivityStack.packageName, "Activity cannot be null or isFinishing");
        }
        return result;
    }

    private static boolean checkUserValid() {
        // Reads login state from the session; unlike isLoggedIn, it does not check initialization
        // first.
        boolean result = getSession().isLoggedIn();
        if (!result) {
            Log.e(ActivityStack.packageName,
                    ActivityStack.packageName + " User not Valid");
        }
        return result;
    }
}
