/*
 * When the coupon list dialog is dismissed, refetches coupons for the current order money. The
 * result goes to a CouponDismissCallback, which reads the panel, view and activity back from this
 * listener.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponList;

class CouponDismissListener
        implements DialogInterface.OnDismissListener {
    final CouponPanel panel;
    final View view;
    final Activity activity;

    CouponDismissListener(CouponPanel panel, View boundView, Activity activity) {
        this.panel = panel;
        this.view = boundView;
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reload the coupons for the order money.
        final CouponList couponList = RechargeManager
                .getInstance().getCouponList();
        // The same CouponList instance is handed to the callback, so the callback checks the
        // refreshed coupons.
        couponList.fetchNewPay(panel.getOrder().getMoney(),
                new CouponDismissCallback(this, couponList));
    }
}
