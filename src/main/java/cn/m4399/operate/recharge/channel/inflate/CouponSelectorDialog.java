/*
 * Coupon selector opened from the coupon indicator. When a code is chosen, it stores the code on
 * the order and redraws the indicator and order info through the panel held by its click listener.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.recharge.coupon.CouponSelector;

class CouponSelectorDialog extends CouponSelector {
    final String initialCode;
    final CouponSelectClickListener listener;

    CouponSelectorDialog(
            CouponSelectClickListener listener, Activity activity,
            int amount, String checked, String initial
    ) {
        super(activity, amount, checked);
        this.listener = listener;
        initialCode = initial;
    }

    @Override
    public void onCouponSelected(String newChecked) {
        // Report when the previously chosen coupon is chosen again.
        final String prev = initialCode;
        // An empty or null initial code never reports. For example, initial "A" with new "A"
        // reports 53, while new "B" does not.
        if (!TextUtils.isEmpty(prev) && prev.equals(newChecked)) {
            StatsReporter.report(53);
        }

        listener.panel.getOrder().setCouponId(newChecked);
        listener.panel.refreshCouponState(listener.activity, listener.view);
        listener.panel.bindOrderInfo(listener.view);
    }
}
