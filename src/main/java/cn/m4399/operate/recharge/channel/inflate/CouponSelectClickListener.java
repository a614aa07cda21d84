package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.StatsReporter;

class CouponSelectClickListener implements View.OnClickListener {

    final Activity activity;
    final CouponPanel panel;
    final View view;

    CouponSelectClickListener(CouponPanel panel, Activity activity, View bindingView) {
        this.panel = panel;
        this.activity = activity;
        this.view = bindingView;
    }

    @Override
    public void onClick(View v) {
        StatsReporter.report(51);

        final String previousChosen = panel.getOrder().getCouponId();
        // The current code goes in both as the checked item and as initialCode, so the dialog can
        // tell a re-pick of the same coupon. The order money is passed as the amount.
        new CouponSelectorDialog(this, activity,
                panel.getOrder().getMoney(), previousChosen, previousChosen).show();
    }
}
