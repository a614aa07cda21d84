/*
 * Single shared coordinator for one recharge at a time. startRecharge loads the pay configuration
 * if needed, then startPayment records the order and listener, validates the order and submits it.
 * The OrderPaymentCallback chain refreshes balance, coupons and white-list state and then calls
 * launchChannel, which picks a channel and a coupon and opens RechargeActivity. The recharging
 * flag, paymentInfo, rechargeStatus and finishedListener are shared state. The listener is told at
 * most once, by notifyResult or by notifyRechargeFinished, and both of them clear the flag.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ChannelStatus;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponList;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.history.OrderProcessor;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RechargeManager {
    public static final int STATUS_PROCESSING = -1;
    private static final RechargeManager INSTANCE = new RechargeManager();
    /**
     * True from startPayment until a result is delivered; both notify methods and cancelRecharge
     * report only while it is set.
     */
    private boolean recharging;
    private OrderInfo paymentInfo;
    private PayStatus rechargeStatus;
    private OperateCenter.OnRechargeFinishedListener finishedListener;
    final RechargeController rechargeData = new RechargeController();
    final WhiteListChecker whiteListChecker = new WhiteListChecker();

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    public OrderProcessor getOrderProcessor() {
        return rechargeData.deliveringHistory;
    }

    public void cancelRecharge() {
        // Sets a cancelled status with code 1 and reports it, then clears the order and the status
        // so that getRechargeStatus falls back to its code-9 default.
        if (recharging) {
            rechargeStatus = new PayStatus(1)
                    .setDetailsRes(
                            ResUtils.stringId("m4399_pay_status_cancelled_details")
                    );
            notifyRechargeFinished();

            recharging = false;
            rechargeStatus = null;
            paymentInfo = null;
        }
    }

    public double getMoney() {
        return rechargeData.getBalance().getBalance();
    }

    public OrderHistory getHistoryCache() {
        synchronized (rechargeData) {
            return rechargeData.orderHistory;
        }
    }

    public void resetRechargeData() {
        rechargeData.loadPayConfig();
    }

    public boolean canRecharge() {
        // True only when the configuration's bzTestSwitched flag is set and the last white-list
        // reply from the server was positive.
        return getPayConfig().bzTestSwitched && whiteListChecker.isWhiteListed();
    }

    public boolean isStateBroken() {
        ActivityStack stack = ActivityStack.getInstance();
        // Any one of these makes the state broken: the SDK is not ready, there is no current
        // order, the user is invalid, or there is no usable pay configuration.
        if (!stack.isSdkReady()
                || paymentInfo == null || paymentInfo.order == null
                || !stack.getUser().isValid() || !rechargeData.isConfigAvailable()) {
            return true;
        }
        return false;
    }

    public synchronized void notifyRechargeFinished() {
        Logger.debugLog("*****************: %s, %s, %s, %s", recharging, paymentInfo, rechargeStatus, finishedListener == null);

        // When the recharge has already finished, for example after notifyResult, nothing more is
        // reported, so the listener cannot hear twice.
        if (!recharging) {
            return;
        }
        // The order history is updated only for a final, non-pending status and a valid order.
        if (!rechargeStatus.isResultPending() && paymentInfo.isValid() && getHistoryCache() != null) {
            getHistoryCache().update(paymentInfo);
        }

        if (finishedListener != null) {
            finishedListener.onRechargeFinished(rechargeStatus.isSuccess(),
                    rechargeStatus.code, rechargeStatus.details);
            finishedListener = null;
        }

        recharging = false;
    }

    public OrderInfo getChannelInfo() {
        return paymentInfo;
    }

    public void cancelPendingOrder() {
        rechargeData.getBalance().reset();
    }

      public PayStatus getRechargeStatus() {
        // When there is no status, such as before any recharge or after a cancel, a new failed
        // status with code 9 is returned instead of null.
        if (rechargeStatus == null) {
            return new PayStatus(9)
                    .setDetailsRes(
                            ResUtils.stringId("m4399_pay_status_failed_details_null")
                    );
        }

        return rechargeStatus;
    }

    private String selectChannel() {
        List<PayChannel> channels = getPayConfig().getChannels();

        // Dose the latest channel active?
        String channelDefault = ChannelPrefs.getLatestChannel(channels.get(0).id);
        if (ChannelStatus.isValid(channelDefault) && paymentInfo.supports(channelDefault)) {
            return channelDefault;
        }

        // Otherwise, use the first supported channel
        for (PayChannel ch : channels) {
            if (paymentInfo.supports(ch.id)) {
                return ch.id;
            }
        }
        // Null means no configured channel supports the order; launchChannel turns it into a
        // code-5 failure.
        return null;
    }

    public CouponList getCouponList() {
        return rechargeData.getCoupon();
    }

    public void registerDeliveryListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        rechargeData.setDeliveringGoodsListener(listener);
    }

    public void startRecharge(final Activity activity, final Order order, OperateCenter.OnRechargeFinishedListener listener) {
        Logger.debugLog("*****************: %s, %s", recharging, order);
        if (listener == null) {
            Logger.logErrorMessage("Game SDK: recharge callback CANNOT be null!");
            return;
        }

        // The running recharge is left untouched: the second caller gets code 5 on its own
        // listener, and the stored listener is not replaced.
        if (recharging) {
            // Report the repeated call to the caller's listener.
            listener.onRechargeFinished(false, 5,
                    ResUtils.getString(ResUtils.stringId("m4399_pay_error_repeat_call"))
            );
            return;
        }

        final ProgressDialog dialog = ProgressDialog.showProgress(activity, ResUtils.stringId("m4399_ope_loading"));

        if (rechargeData.isConfigAvailable()) {
            startPayment(activity, dialog, order, listener);
        } else {
            rechargeData.requestConfig(new Callback<PayConfig>() {
                @Override
                public void onResult(Response2<PayConfig> response) {
                    if (response.isSuccess()) {
                        // The fetched configuration is stored before payment so that getPayConfig
                        // returns it during validation.
                        rechargeData.payConfig = response.getData();
                        startPayment(activity, dialog, order, listener);
                    } else {
                        dialog.dismiss();
                        // No recharge is running yet, so the listener is told here.
                        listener.onRechargeFinished(false, response.getCode(), response.getMessage());
                    }
                }
            });
        }
    }

    public void startPayment(Activity activity, ProgressDialog dialog, Order order, OperateCenter.OnRechargeFinishedListener listener) {
        // Current order.
        paymentInfo = OrderInfo.from(order);

        // Listener notified when the recharge finishes
        finishedListener = listener;

        // Start
        recharging = true;

        // The order, the listener and the recharging flag are set before validation because each
        // validator failure reports through notifyResult, which delivers only while recharging is
        // true.
        if (new RechargeOrderValidator().validate(order, getPayConfig(), activity)) {
            // Fix channel: determines the order's channel!
            paymentInfo.setChannelId(getPayConfig().defaultChannel);

            // Submit the order to get info
            new OrderSubmitter().submitOrder(order, new OrderPaymentCallback(this, order, dialog, activity));
            return;
        }
        // A failed validation has already been reported by the validator, so only the dialog is
        // left to close.
        dialog.dismiss();
    }

    void launchChannel(Activity activity) {
        // Runs at the end of the order chain, after ChannelRestartCallback has already closed the
        // progress dialog.
        String channelUsable = selectChannel();
        if (channelUsable == null) {
            rechargeStatus = new PayStatus(5)
                    .setDetailsRes(
                            ResUtils.stringId("m4399_pay_error_no_available_channel")
                    );
            notifyRechargeFinished();
        } else {
            // The channel id must be set before findBestCoupon, because its sort reads the channel
            // back from paymentInfo.
            paymentInfo.setChannelId(channelUsable);
            paymentInfo.setCouponId(findBestCoupon(channelUsable));

            // Code -1 marks the recharge as still in progress while RechargeActivity shows
            // ChannelFragment.
            rechargeStatus = new PayStatus(STATUS_PROCESSING)
                    .setDetailsRes(ResUtils.stringId("m4399_pay_status_processing_details"))
                    .setTipRes(ResUtils.stringId("m4399_pay_status_processing_tips"));
            AbsActivity.builder(activity, RechargeActivity.class)
                    .withEntryFragment(ChannelFragment.class)
                    .start();
        }
    }

    public String findBestCoupon(final String channel) {
        // When canRecharge holds, no coupon is chosen and the empty string is returned.
        if (canRecharge()) {
            return "";
        }

        // Candidates are the coupons the current order accepts for the given channel; the empty
        // string is returned when none qualify.
        final List<Coupon> candidates = getCouponList().filter(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                return RechargeManager.this.paymentInfo.accepts(channel, coupon);
            }
        });

        // Policy:
        // 1. Choose the more quota.
        // 2. If quotas the same, choose the lower cost ratio.
        // 3. If the cost also same, choose the nearer expiration.
        Collections.sort(candidates, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon left, Coupon right) {
                OrderInfo info = RechargeManager.getInstance().getChannelInfo();
                boolean matchedLeft = info.accepts(info.getChannelId(), left);
                // A coupon that matches the order's channel sorts ahead of one that does not; when
                // neither matches, the two count as equal.
                if (matchedLeft ^ info.accepts(info.getChannelId(), right)) {
                    return matchedLeft ? -1 : 1;
                }

                if (matchedLeft) {
                    if (left.quota != right.quota) {
                        // Higher quota sorts first: with a left quota of 10 and a right quota of 5
                        // this gives 5 - 10 = -5, so the left coupon leads.
                        return right.quota - left.quota;
                    }

                    // This is the ratio of quota to minimum recharge, and the higher ratio sorts
                    // first: quota 10 on a minimum of 50 (0.2) beats quota 10 on a minimum of 100
                    // (0.1). When the ratios are equal, the smaller expire value comes first.
                    double percentLeft = left.quota / (double) left.minRecharge;
                    double percentRight = right.quota / (double) right.minRecharge;
                    if (percentRight - percentLeft == 0) {
                        long expireDays = left.expire - right.expire;
                        return expireDays == 0 ? 0 : expireDays < 0 ? -1 : 1;
                    }

                    return percentRight - percentLeft < 0 ? -1 : 1;
                }

                return 0;
            }
        });

        return candidates.size() > 0 ? candidates.get(0).id : "";
    }

    synchronized void notifyResult(Response2<Void> outcome) {
        Logger.debugLog("+++++++++++++++++: %s, %s, %s", recharging, paymentInfo, outcome, finishedListener == null);

        // Reports only while a recharge runs, and the listener is cleared after one call so it
        // cannot hear twice.
        if (recharging) {
            if (finishedListener != null) {
                finishedListener.onRechargeFinished(outcome.isSuccess(), outcome.getCode(), outcome.getMessage());
                finishedListener = null;
            }

            recharging = false;
        }
    }

    public boolean failIfBroken(FragmentActivity activity) {
        // The message falls back to a fixed English text when no application context is available.
        if (isStateBroken()) {
            String message = "Game sdk: state broken";
            Context context = AppContext.getContext();
            if (context != null) {
                message = context.getString(ResUtils.stringId("m4399_error_broken_state"));
            }
            Toaster2.show(message);
            // Only the status is set here and the listener is not called, so a true result tells
            // the caller to stop.
            rechargeStatus = new PayStatus(5).setDetails(message);
            if (ActivityUtils.isActive(activity)) {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    public void failWithCode(FragmentActivity activity, int codeMessage) {
        Toaster2.show(codeMessage);
        // Code 3 reaches the listener only while a recharge runs; afterwards the activity is
        // finished if it is still active.
        notifyResult(new Response2<Void>(3, false, codeMessage));

        if (ActivityUtils.isActive(activity)) {
            activity.finish();
        }
    }

    public PayConfig getPayConfig() {
        return rechargeData.payConfig;
    }

    public void queryBalance(Callback<Double> queryCallback) {
        rechargeData.getBalance().fetchBalance(queryCallback);
    }

}
