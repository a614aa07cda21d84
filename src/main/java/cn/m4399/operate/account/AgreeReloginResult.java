/*
 * Handles the agreement dialog's answer during a user switch. Acceptance calls switchUser with the
 * owner's activity, type and callback. Refusal sends a failed response with CODE_DISAGREEMENT and
 * the disagreement message to that callback instead.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;

class AgreeReloginResult implements Callback<Void> {
    final AgreeReloginCallback owner;

    AgreeReloginResult(AgreeReloginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Response2<Void> result) {
        if (result.isSuccess()) {
            LoginManager.getInstance().switchUser(
                    owner.activity, owner.type, owner.callback);
        } else {
            owner.callback.onResult(new Response2<>(AccountLauncher.CODE_DISAGREEMENT, false,
                    ResUtils.getString(ResUtils.stringId("m4399_ope_account_login_disagreement"))));
        }
    }
}
