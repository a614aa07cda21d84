/*
 * On a tap of the obtain entry, reports stat event 41 and opens a CouponListDialog at the
 * configured coupon URL, starting from the response's topCid.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.GiftCouponApi;
import cn.m4399.operate.Response2;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.coupon.CouponListDialog;

class CouponObtainClickListener implements View.OnClickListener {
    final Response2<GiftCouponApi.CouponInfo> response;
    final CouponObtainCallback callback;

    CouponObtainClickListener(CouponObtainCallback callback, Response2<GiftCouponApi.CouponInfo> response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void onClick(View v) {
        StatsReporter.report(41);
        CouponListDialog dialog = new CouponListDialog(
                callback.activity, ActivityStack.getInstance().getConfig().coupon.url,
                response.getData().topCid);
        dialog.show();

        // The dismiss listener is attached after show(). Closing the dialog then refetches coupons
        // and refreshes the panel through CouponDismissListener.
        callback.panel.setDismissListener(callback.activity, callback.view, dialog);
    }
}
