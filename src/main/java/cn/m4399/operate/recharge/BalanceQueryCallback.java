package cn.m4399.operate.recharge;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

/**
 * Go on if {@link OrderPaymentCallback} succeeds.
 */
class BalanceQueryCallback implements Callback<Double> {
    final OrderPaymentCallback parent;

    BalanceQueryCallback(OrderPaymentCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Response2<Double> queryBalance) {
        // Go on regardless of the balance query result.
        parent.manager.getCouponList().fetchNewPay(parent.order.money(), new VirtualRechargeCallback(this));
    }
}
