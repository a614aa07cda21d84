package cn.m4399.operate.recharge;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.Response2;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.coupon.CouponList;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.history.OrderProcessor;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Order Processor,
 * <ul>
 * <li>Listens on user switches to reset the balance and the order history of the login user.</li>
 *
 * <li>Starts the processing of unfinished orders of the login user
 * with the registered {@link cn.m4399.operate.SingleGame.OnDeliveringGoodsListener}.</li>
 * </ul>
 */
class RechargeController implements Observer {
    private static final String CONFIG_URL = "https://m.sdkapi.example/openapiv2/conf.html";
    private final BalanceProvider balance = new BalanceProvider();
    private final CouponList coupon = new CouponList();
    @Nullable
    PayConfig payConfig;
    @Nullable
    OrderHistory orderHistory;
    @Nullable
    OrderProcessor deliveringHistory;
    private SingleGame.OnDeliveringGoodsListener deliveringListener;
    private String currentUserId;

    public RechargeController() {
    }

    /**
     * Observation of user changes starts only after the config arrives, because every tracking
     * step reads payConfig.orderLifetime. A failed request leaves the controller unregistered and
     * payConfig null.
     */
    void loadPayConfig() {
        requestConfig(new Callback<PayConfig>() {
            @Override
            public void onResult(Response2<PayConfig> response) {
                if (response.isSuccess()) {
                    payConfig = response.data();
                    ActivityStack.getInstance().addObserver(RechargeController.this);

                    UserInfo user = ActivityStack.getInstance().getUser();
                    // A user already logged in before the config arrived gets no update event, so
                    // tracking is started here directly.
                    if (user.isLogin()) {
                        startTracking(user.userId);
                    }
                }
            }
        });
    }

    BalanceProvider getBalance() {
        return balance;
    }

    @Override
    public void update(Observable o, Object arg) {
        // currentUserId holds the tracked user id. The first event always starts tracking, even
        // for an empty id. Later, an empty id stops tracking and a different id switches to that
        // user.
        if (arg instanceof UserInfo) {
            UserInfo user = (UserInfo) arg;
            if (currentUserId == null) {
                // Start first order recovery process
                startTracking(user.userId);
            } else if (TextUtils.isEmpty(user.userId)) {
                // Stop all order recovery tasks
                stopTracking();
            } else if (!TextUtils.equals(user.userId, currentUserId)) {
                // Switch order status
                switchOrder(user.userId);
            }
        }
    }

    void requestConfig(Callback<PayConfig> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("func", "pay");

        HttpRequest2.post().setUrl(CONFIG_URL).addBodyParams(params).executeAsync(PayConfig.class, callback);
    }

    boolean isConfigAvailable() {
        return payConfig != null && !payConfig.hasNoChannels();
    }

    /**
     * When a user is already tracked, the new listener is only picked up by the next switch; the
     * running processor keeps the old one.
     */
    void setDeliveringGoodsListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        deliveringListener = listener;
        UserInfo user = ActivityStack.getInstance().getUser();
        // Tracking reads the pay config; without it loadPayConfig starts tracking once it arrives.
        if (TextUtils.isEmpty(currentUserId) && user.isLogin() && payConfig != null) {
            startTracking(user.userId);
        }
    }

    /**
     * Requires payConfig to be set. Without a listener only the order history is kept and no
     * processor runs.
     */
    private void startTracking(String userId) {
        currentUserId = userId;
        orderHistory = new OrderHistory(userId, payConfig.orderLifetime);

        if (deliveringListener != null) {
            deliveringHistory = new OrderProcessor(orderHistory, deliveringListener);
            deliveringHistory.start();
        }
    }

    /**
     * The balance is kept here; it is reset only when switching to another user.
     */
    private void stopTracking() {
        currentUserId = null;
        orderHistory = null;

        if (deliveringHistory != null) {
            deliveringHistory.stop();
            deliveringHistory = null;
        }
    }

    /**
     * The old processor is stopped before its replacement starts, so one controller never has two
     * running.
     */
    private void switchOrder(String userId) {
        currentUserId = userId;
        // Restore history order status
        orderHistory = new OrderHistory(userId, payConfig.orderLifetime);

        if (deliveringListener != null) {
            if (deliveringHistory != null) {
                deliveringHistory.stop();
            }
            deliveringHistory = new OrderProcessor(orderHistory, deliveringListener);
            deliveringHistory.start();
        }

        // Reset global balance info
        balance.reset();
    }

    CouponList getCoupon() {
        return coupon;
    }
}
