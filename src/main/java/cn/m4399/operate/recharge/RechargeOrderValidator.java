/*
 * Checks a recharge request in a fixed order: activity, pay configuration, SDK readiness, user,
 * and then the order's fields. It stops at the first failure. Each failure is reported once
 * through RechargeManager.notifyResult, with code 7 for an invalid user and code 5 for every other
 * case, so the manager must already be marked as recharging.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;

/**
 * Verify the recharge request before recharging
 *
 */
class RechargeOrderValidator {
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    boolean validate(Order order, PayConfig config, Activity activity) {
        return checkActivity(activity)
                && checkInitConfig(config)
                && checkLoginState()
                && checkUserValid()
                && checkOrder(order);
    }

    private boolean checkActivity(Activity activity) {
        // Activity 失效，忽略此次支付调用
        if (!ActivityUtils.isActive(activity)) {
            failWithMessage("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    private boolean checkInitConfig(PayConfig config) {
        if (config == null || config.hasNoChannels()) {
            failWithCode(ResUtils.stringId("m4399_ope_init_config_error"));
            return false;
        }
        return true;
    }

    private boolean checkUserValid() {
        if (!ActivityStack.instance().getUserInfo().isValid()) {
            RechargeManager.getInstance().notifyResult(new Response2<Void>(
                    7, false, ResUtils.stringId("m4399_ope_user_invalid")
            ));
            return false;
        }
        return true;
    }

    private boolean checkOrder(Order order) {
        // mark.length 不得大于 Order.MARK_MAX_LENGTH
        String mark = order.mark();
        // Length is checked before characters, so an over-long mark reports the length error, and
        // an empty mark passes both checks.
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            failWithMessage(ResUtils.getString(
                    ResUtils.stringId("m4399_pay_error_mark_length_exceed")
            ));
            return false;
        }

        // mark 包含字符不在字符集范围内
        for (int i = 0; i < mark.length(); ++i) {
            // Each character must occur in MARK_CHARSETS, and the first one that does not is named
            // in the message.
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                failWithMessage(ResUtils.format(
                        ResUtils.stringId("m4399_pay_error_mark_contains_illegal_char"),
                        mark.charAt(i)
                ));
                return false;
            }
        }

        int money = order.money();
        // The range is inclusive: 1 and 50000 pass, while 0 or 50001 fail.
        if (money < MIN_MONEY || money > MAX_MONEY) {
            failWithCode(ResUtils.stringId("m4399_pay_error_money_exceed_limit"));
            return false;
        }

        // commodity length not exceed 40
        String commodity = order.commodity();
        // Length is doubled before the comparison, so at most 20 characters pass: 20 gives 40 and
        // passes, while 21 gives 42 and fails. A null or empty commodity is not checked.
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 40) {
            failWithCode(ResUtils.stringId("m4399_pay_error_commodity_length_exceed"));
            return false;
        }

        return true;
    }

    private boolean checkLoginState() {
        if (!ActivityStack.getInstance().isSdkReady()) {
            failWithCode(ResUtils.stringId("m4399_login_error_not_inited"));
            return false;
        }
        return true;
    }

    /**
     * Takes a string resource id, while failWithMessage below takes text that is already resolved.
     */
    private void failWithCode(int messageRes) {
        RechargeManager.getInstance().notifyResult(new Response2<Void>(
                5, false, messageRes
        ));
    }

    private void failWithMessage(String message) {
        RechargeManager.getInstance().notifyResult(new Response2<Void>(
                5, false, message
        ));
    }
}
