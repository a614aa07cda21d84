/*
 * Receives the gift-coupon request started by CouponPanel.loadObtainCoupon and sets up the obtain
 * entry in the bound view. The entry's text is the returned name, it is visible only when the data
 * marks it as a coupon, and tapping it opens the coupon list.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.GiftCouponApi;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;

class CouponObtainCallback implements Callback<GiftCouponApi.CouponInfo> {
    final CouponPanel panel;

    final View view;
    final Activity activity;

    CouponObtainCallback(CouponPanel panel, View bindingView, Activity activity) {
        this.panel = panel;
        this.view = bindingView;
        this.activity = activity;
    }

    @Override
    public void onResult(Response2<GiftCouponApi.CouponInfo> response) {
        // Show the entry for obtaining coupons.
        if (response.isSuccess()) {
            // A failed response leaves the entry with its previous text, visibility and click
            // listener.
            TextView obtainView = (TextView) view.findViewById(ResUtils
                    .viewId("m4399_pay_coupon_obtain"));
            obtainView.setText(response.getData().name);
            obtainView.setVisibility(response.getData().isCoupon ? View.VISIBLE : View.GONE);
            obtainView.setOnClickListener(new CouponObtainClickListener(this, response));
        }
    }
}
