/*
 * Same flow as AgreeLoginCallback, but for switching users. A successful agreement request shows
 * the agreement dialog wired to AgreeReloginResult. A failed request calls switchUser at once with
 * the stored activity, type and callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

class AgreeReloginCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int type;
    final Callback callback;

    AgreeReloginCallback(Activity activity, int type, Callback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onResult(Response2<AgreementInfo> result) {
        if (result.isSuccess()) {
            new AgreementDialog(activity, result.getData(), new AgreeReloginResult(AgreeReloginCallback.this)).show();
        } else {
            LoginManager.getInstance().switchUser(
                    activity, type, callback);
        }
    }
}
