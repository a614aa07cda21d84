/*
 * Handles the coupon list refetched after the coupon dialog closes. When the fetch succeeds,
 * coupons exist and an order is bound, it picks the best coupon for the order's channel and stores
 * it on the order. It then redraws the order info, the coupon indicator and the obtain entry, in
 * that order.
 */
package cn.m4399.operate.recharge.channel.inflate;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponList;

class CouponDismissCallback implements Callback<Void> {
    final CouponList couponList;
    final CouponDismissListener dismissListener;

    CouponDismissCallback(CouponDismissListener dismissListener, CouponList couponList) {
        this.dismissListener = dismissListener;
        this.couponList = couponList;
    }

    @Override
    public void onResult(Response2<Void> response) {
        // A failed fetch, an empty list or a missing order returns early, so the order's coupon
        // and the views stay as they were.
        if (!response.isSuccess() || couponList.getCoupons().size() <= 0 ||
                dismissListener.panel.getOrder() == null) {
            return;
        }

        String newBestCoupon = RechargeManager
                .getInstance().findBestCoupon(dismissListener.panel.getOrder().getChannelId());

        dismissListener.panel.getOrder().setCouponId(newBestCoupon);
        dismissListener.panel.bindOrderInfo(dismissListener.view);
        dismissListener.panel.refreshCouponState(dismissListener.activity, dismissListener.view);
        // Unlike onChannelChosen, the obtain entry is reloaded after every successful fetch, not
        // only when the quota changed.
        dismissListener.panel.loadObtainCoupon(dismissListener.activity, dismissListener.view);
    }
}
