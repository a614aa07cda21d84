/*
 * First link in a chain of callbacks run after an order is submitted. On code 0 it refreshes the
 * balance, and the later links reach this object's manager, order, dialog and activity through
 * their parent fields. The dialog stays open on that path and is closed by a later link.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Order;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * Handles the result of submitting the order.
 *
 */
class OrderPaymentCallback implements Callback<Void> {
    final RechargeManager manager;
    final Order order;
    final ProgressDialog dialog;
    final Activity activity;

    OrderPaymentCallback(RechargeManager manager, Order order, ProgressDialog dialog, Activity activity) {
        this.manager = manager;
        this.order = order;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onResult(Response2<Void> response) {
        if (response.getCode() == 0) {
            // Refresh the balance
            manager.rechargeData.getBalance().fetchBalance(new BalanceQueryCallback(this));
        } else {
            dialog.dismiss();
            // Re-login to recover from the exception
            if (response.getCode() == 607 || response.getCode() == 608) {
                AccountLauncher.relogin(activity, AccountLauncher.TYPE_RELOGIN, new Callback<UserInfo>() {
                    @Override
                    public void onResult(Response2<UserInfo> result) {
                    }
                });
            }
            manager.notifyResult(response);
        }
    }
}
