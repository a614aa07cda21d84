package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.recharge.RechargeManager;

import java.util.Map;

/**
 * Lazily created singleton. setConfig must come before init, because init passes getConfig() to
 * the facade.
 */
public class OperateCenter {
    private OperateConfig config;

    private static OperateCenter instance;

    private OperateCenter() {
    }

    public static OperateCenter getInstance() {
        // Creation runs under the class lock, so concurrent first calls share one instance.
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    /**
     * @return The sdk version.
     */
    public static String getVersion() {
        return ActivityStack.getVersion();
    }

    private OnInitGlobalListener initListener;

    /**
     * Initializes the sdk with the current config.
     *
     * @param activity
     * @param initListener
     */
    public void init(Activity activity, OnInitGlobalListener initListener) {
        // Kept so that getOnInitGlobalListener can return it later.
        this.initListener = initListener;
        OperateFacade.init(activity, getConfig(), initListener);
    }

    /**
     * 退出应用，由开发者实现退出样式的自定义，如果有多个界面都需要退出游戏，请统一使用此接口
     * <p>Close the application, and the developers implement the customized exit style. If there are multiple interfaces
     *    that need to exit the game, please use this interface uniformly</p>
     *
     * @param listener - 退出游戏监听者
     * @param listener - exit game listener
     */
    public void shouldQuitGame(Activity activity,OnQuitGameListener listener){
        OperateFacade.quitGame(activity,listener);
    }

    public void showGift(Activity activity) {
        OperateFacade.openUserCenter(activity);
    }

    /**
     * 展示活动详情的页面
     */
    public void showActivityDetail(Activity activity, int activityId, String extend) {
        OperateFacade.openActivityDetail(activity, activityId, extend);
    }

    /**
     * Open the forum detail by id.
     *
     * @param activity
     * @param callId
     */
    public void showGameForumDetail(Activity activity, int callId) {
        OperateFacade.openForumPost(activity, callId);
    }

    /**
     * Open the page for game.
     * <p/>
     * It will show the page for details about this game.
     */
    public void showGameDetail(Activity activity) {
        OperateFacade.openGameCenter(activity);
    }

    public void showGameForum(Activity activity) {
        OperateFacade.openForum(activity);
    }

    /**
     * 启动GameBox
     */
    public void startGameBox(Activity activity) {
        OperateFacade.openGameBox(activity);
    }

    /**
     * 打开游戏的评论页面
     *
     * @param activity
     */
    public void showGameCommentArea(Activity activity) {
        OperateFacade.openHome(activity);
    }

    /**
     * 打开用户中心，显示优惠券
     *
     * @param activity
     */
    public void showCoupon(Activity activity) {
        OperateFacade.openCoupon(activity);
    }

    /**
     * Get the account which has already logged in.
     */
    public User getCurrentAccount() {
        // Delegates to the facade, so the result reflects the facade's current session.
        return OperateFacade.getCurrentUser();
    }

    /**
     * Get current account's login status.
     */
    public boolean isLogin() {
        return OperateFacade.isLoggedIn();
    }

    /**
     * Report a violation with its details.
     *
     * @param data the detail map.
     */
    public void reportViolation(Activity activity, Map<String, String> data) {
        OperateFacade.openExtension(activity, data);
    }

    /**
     * Login in account.
     *
     * @param activity
     * @param listener
     */
    public void login(Activity activity, OnLoginFinishedListener listener) {
        OperateFacade.login(activity, listener);
    }

    /**
     * 切换账户
     *
     * @param activity
     * @param listener
     */
    public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
        OperateFacade.switchAccount(activity, listener);
    }

    /**
     * 注销账号
     */
    public void logout() {
        OperateFacade.logout();
    }

    /**
     * Bind the phone for yourself's account if not.
     *
     * @param callback
     */
    public void bindPhone(Activity activity, OpeResultListener callback) {
        OperateFacade.bindPhone(activity, callback);
    }

    /**
     * Unlike bindPhone, this takes no activity and only delivers a result to the listener.
     */
    public void checkBindPhoneState(OpeResultListener listener) {
        OperateFacade.observeBindPhone(listener);
    }

    /**
     * Check for upgrade.
     *
     * @param activity
     * @param callback
     */
    public void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> callback) {
        // Upgrade flow order: doCheck gives an UpgradeInfo, doDownload fetches it, and doInstall
        // installs the downloaded file.
        OperateFacade.checkUpgrade(activity, callback);
    }

    /**
     * <p>
     * Start downloading the new version.
     * <p/>
     * This function normally works following an upgrade info been detected.
     * </p>
     *
     * @param info
     * @param callback
     */
    public void doDownload(UpgradeInfo info, UpgradeProgress<Void> callback) {
        OperateFacade.startGameUpgrade(info, callback);
    }

    /**
     * Start to override the installed app with downloaded file.
     *
     * @param info
     * @param callback
     */
    public void doInstall(UpgradeInfo info, UpgradeProgress<Void> callback) {
        OperateFacade.startGameUpgradeSilently(info, callback);
    }

    /**
     * Get current load configure.
     */
    public OperateConfig getConfig() {
        return config;
    }

    /**
     * Set the configure.
     *
     * @param config
     */
    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public void setServer(String serverId) {
        // Applies only once a config is set and SdkInitializer reports initialized. Otherwise the
        // id is not stored, and only a warning is logged.
        if (getInstance().getConfig() != null && SdkInitializer.isInitialized()) {
            AccountLauncher.setUid(serverId);
            return;
        }
        Logger.warn("not init or sdk process is killed,method:setServer()");
    }

    @Deprecated
    public void setSupportExcess(boolean supportExcess) {
        // Writes straight into the current config, so it throws if setConfig has not been called.
        config.supportExcess = supportExcess;
    }

    /**
     * The callback for quitting the game.
     */
    public interface OnQuitGameListener {
        /**
         * isExitGame reports whether the game should exit.
         */
        void onQuitGame(boolean isExitGame);
    }

    /**
     * The callback for logging success / failed and to collect the account
     * details.
     */
    public interface OnLoginFinishedListener {
        /**
         * ok and resultCode describe the outcome, and currentUser is the account involved.
         */
        void onLoginFinished(boolean ok, int resultCode, User currentUser);
    }

    public final OnInitGlobalListener getOnInitGlobalListener() {
        return initListener;
    }

    /**
     * Listener for initializing, switching account and logging out.
     */
    public interface OnInitGlobalListener {
        /**
         * One listener receives init, logout and account switch events.
         */
        void onInitFinished(boolean ok, User currentUser);

        void onUserAccountLogout(boolean isAutoLogout);

        void onSwitchUserAccountFinished(boolean logout, User newUser);
    }

    public void recharge(Activity activity, int channel, String payId, String billName, OnRechargeFinishedListener listener) {
        // Builds an Order from the channel and pay id, with billName as the commodity, then uses
        // the Order overload.
        recharge(activity, new Order(channel, payId).commodity(billName), listener);
    }

    /**
     * 充值，开发商需要设置下单信息到 {@link Order}
     * <p>Recharge, the developer needs to set the order information to {@link Order}.</p>
     *
     * @param activity  - 打开sdk充值页面的activity
     * @param order     - 下单信息
     * @param listener  - 下单结果监听器
     */
    public void recharge(Activity activity, Order order, OnRechargeFinishedListener listener) {
        // All recharge paths end here, including SingleGame.recharge.
        RechargeManager.getInstance().startRecharge(activity, order, listener);
    }

    /**
     * 充值结果监听
     * <p>Recharge result listening</p>
     */
    public interface OnRechargeFinishedListener {
        /**
         * @param ok
         * @param errorCode
         * @param errorMsg
         */
        void onRechargeFinished(boolean ok, int errorCode, String errorMsg);
    }
}
