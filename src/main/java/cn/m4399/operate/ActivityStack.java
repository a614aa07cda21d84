package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Observer;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.aga.anti.AntiController;
import cn.m4399.operate.component.NavigationBars;
import cn.m4399.operate.coupon.CouponDelayManager;

/**
 * <p>The memory store of SDK, soles Context, current ticket, user Info.
 */
public class ActivityStack {
    public Toggle settings = new Toggle();

    private final ConfigLoader configLoader = new ConfigLoader();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final AccountSession sessionManager = new AccountSession();
    private final PingMonitor pingMonitor = new PingMonitor();
    private final FloatingWindowPresenter floatingWindow = new FloatingWindowPresenter(sessionManager);
    private final AntiController antiCheat = new AntiController();
    private final UiManager uiManager = new UiManager();
    private CouponDelayManager coupon = null;
    private final DeviceUtils deviceUtils = new DeviceUtils();
    private final CouponState couponState = new CouponState();
    private final CenterState centerState = new CenterState();

    private WeakReference<Activity> activityRef;
    private CountdownTimer loginState;
    private OpeResultListener resultListener;
    private Callback<Void> authCallback;


    public static final String serverEnvironmentKey = "server_environment_key";
    public static final String gamePackageNameKey = "game_package_name_key";

    public static final String packageName = "cn.m4399.operate"
            .replace("", "");

    private static final ActivityStack instance = new ActivityStack();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public static ActivityStack instance() {
        return instance;
    }

    public static ActivityStack get() {
        return instance;
    }

    public static String getVersion() {
        return "3.2.0".replace("-SNAPSHOT", "") +
                ".323";
    }

    /**
     * NOTE: DO NOT CALL THIS METHOD IN YOUR APP.
     */
    public String getDeviceId() {
        return deviceInfo.getDeviceId();
    }

    /**
     * NOTE: DO NOT CALL THIS METHOD IN YOUR APP.
     */
    public String getDeviceName() {
        return deviceInfo.getDeviceName();
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    public Activity getTopActivity() {
        return getActivity();
    }

    public Activity currentActivity() {
        return getActivity();
    }

    public AntiController getAntiCheat() {
        return antiCheat;
    }

    public FloatingWindowPresenter getFloatingWindow() {
        return floatingWindow;
    }

    public CouponDelayManager getCoupon() {
        return coupon;
    }

    public CouponState getCouponState() {
        return couponState;
    }

    public CenterState getCenterState() {
        return centerState;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public Callback<Void> getAuthCallback() {
        return authCallback;
    }

    public OpeResultListener getResultListener() {
        return resultListener;
    }

    public PingMonitor getPingMonitor() {
        return pingMonitor;
    }

    /**
     * To determine whether to need to login again. It is true if no login state has been set yet.
     *
     * @return Yes it is still valid. No needs to log in again.
     */
    public boolean isSessionValid() {
        return null == loginState || loginState.isActive();
    }

    /**
     * Check if SDK is ready to log in. Yes if it is.
     *
     * @return Yes it is ready. No if it is not
     */
    public boolean isSdkReady() {
        return null != AppContext.getContext();
    }

    /**
     * User is logged in.
     *
     * @return Yes is it is logged in.
     * @see UserInfo
     */
    public boolean isLoggedIn() {
        UserInfo user = sessionManager.account;
        return user != null && user.isValid();
    }

    /**
     * @return The time to obtain login information.
     */
    public long getLastLoginTime() {
        return sessionManager.lastUpdateTime;
    }

    /**
     * Reset session and store.
     */
    public void logout() {
        sessionManager.reset();
    }

    public CountdownTimer getLoginState() {
        return loginState;
    }

    public String getDeviceToken() {
        return deviceInfo.getDeviceToken();
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder dev = new StringBuilder()
                .append("Device: \n")
                .append(getDeviceId()).append("\n")
                .append(getUser().toString());

        return dev.toString();
    }

    public UserInfo getUser() {
        UserInfo user = sessionManager.account;

        if (null == user) {
            user = new UserInfo();
        }

        return user;
    }

    public UserInfo getUserInfo() {
        return getUser();
    }

    public void removeObserver(Observer obs) {
        sessionManager.deleteObserver(obs);
    }

    /**
     * Init SDK.
     *
     * @param activity An android activity
     * @param callback Informed with the result of the initialization
     */
    public void init(Activity activity, Callback<Void> callback) {
        activityRef = new WeakReference<>(activity);
        deviceInfo.init();
        coupon = new CouponDelayManager();
        deviceUtils.updateNotchHeight();
        configLoader.loadConfig(activity, new Callback<ConfigModel>() {
            @Override
            public void onResult(Response2<ConfigModel> response) {
                if (response.isSuccess()) {
                    antiCheat.init();
                    // Start reporting
                    if (response.getData().assist.basic) {
                        pingMonitor.start(response.getData().assist.update);
                    }
                    Toaster.setup(ActivityStack.getInstance().getConfig().gamebox.assist);
                    loginState = new CountdownTimer(response.getData().statistics.maintain);
                    NavigationBars.isNavigationBarVisible(activity);

                    callback.onResult(Response2.SUCCESS);
                } else {
                    callback.onResult(new Response2<>(response));
                }
            }
        });
    }

    /**
     * Authorizes for user. Asynchronous.
     *
     * @param activity An Activity object to determine the foreground context
     * @param callback A callback to inform caller for error or result asynchronized
     * @see Response2 Callback returned data
     */
    public void login(Activity activity, Callback<UserInfo> callback) {
        sessionManager.authorize(activity, callback);
    }

    public void refreshUser(Callback<UserInfo> callback) {
        sessionManager.fetchAccount(callback);
    }

    /**
     * Set the device id.
     *
     * @param deviceId device id
     */
    public void setDeviceId(String deviceId) {
        deviceInfo.setDeviceId(deviceId);
    }

    public ConfigModel getConfig() {
        return configLoader.config;
    }

    /**
     * Update foreground activity context after changing fragment
     *
     * @param context Foreground activity context
     */
    public void updateActivity(Context context) {
        if (context instanceof Activity) {
            if (null == activityRef || context != activityRef.get()) {
                activityRef = new WeakReference<>((Activity) context);
            }
        }
    }

    /**
     * 获得 Device 或相关属性.
     *
     * @param key 属性名
     * @return 对应属性的属性值
     */
    public String getDeviceProperty(String key) {
        return deviceInfo.getProperty(key);
    }

    public void addObserver(Observer observer) {
        sessionManager.addObserver(observer);
    }

    /**
     * Only for SDK internal, Developers SHOULD NEVER use this method to set UserInfo.
     *
     * @param user User information
     */
    public void setUser(UserInfo user) {
        sessionManager.updateAccount(user);
    }

    public void loginAccount(String refreshToken, String uid, Callback<OauthModel> callback) {
        sessionManager.refreshToken(refreshToken, uid, callback);
    }

    public void setResultListener(OpeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setAuthCallback(Callback<Void> authCallback) {
        this.authCallback = authCallback;
    }

    public static class Toggle {
        private boolean enabled = true;

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * @return Get current phone model
     */
    public String getDeviceModel(){
        return deviceInfo.getModel();
    }
}
