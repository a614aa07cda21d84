/*
 * Handles the result of the login agreement request. On success it shows the agreement dialog,
 * whose answer goes to AgreeLoginResult, which reads the activity, type and callback kept here. On
 * failure, login starts at once with no dialog.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

class AgreeLoginCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int type;
    final Callback callback;

    AgreeLoginCallback(Activity activity, int type, Callback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onResult(Response2<AgreementInfo> result) {
        if (result.isSuccess()) {
            new AgreementDialog(activity, result.getData(), new AgreeLoginResult(AgreeLoginCallback.this)).show();
        } else {
            LoginManager.getInstance().login(
                    activity, type, callback);
        }
    }
}
