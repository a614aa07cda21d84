/*
 * Last link of the order chain, run after the white-list check. It closes the shared progress
 * dialog, then either opens the channel page through launchChannel or ends the recharge with code
 * 5. It reaches the shared state through parent.parent.parent, the OrderPaymentCallback.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

class ChannelRestartCallback implements Callback<Boolean> {
    final VirtualRechargeCallback parent;

    ChannelRestartCallback(VirtualRechargeCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Response2<Boolean> response) {
        OrderPaymentCallback root = parent.parent.parent;
        root.dialog.dismiss();
        if (response.isSuccess()) {
            root.manager.launchChannel(root.activity);
        } else {
            root.manager.notifyResult(new Response2<Void>(
                    5, false, response.getMessage()
            ));
        }
    }
}
