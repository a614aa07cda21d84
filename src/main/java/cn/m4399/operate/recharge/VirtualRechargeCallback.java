/*
 * Third link of the order chain, run after the new-pay coupon fetch. On success it starts the
 * white-list check with ChannelRestartCallback; on failure it closes the dialog and ends the
 * recharge with code 5 and the fetch's message.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

class VirtualRechargeCallback implements Callback<Void> {
    final BalanceQueryCallback parent;

    VirtualRechargeCallback(BalanceQueryCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Response2<Void> response) {
        if (response.isSuccess()) {
            parent.parent.manager.whiteListChecker.checkWhiteList(new ChannelRestartCallback(this));
        } else {
            parent.parent.dialog.dismiss();
            parent.parent.manager.notifyResult(new Response2<Void>(
                    5, false, response.getMessage()
            ));
        }
    }
}
