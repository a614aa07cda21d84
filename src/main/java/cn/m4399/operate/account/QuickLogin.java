package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * The quick-login popup: a translucent page of its own that offers SMS login and web login. The
 * handlers of the chosen button finish the page; closing it cancels the login with code 18.
 */
class QuickLogin {
    // The popup is a new activity, so its button handlers wait here until it shows.
    private static View.OnClickListener smsHandler;
    /**
     * Static, so they outlive the calling activity; a second show before a choice replaces the
     * first pair.
     */
    private static View.OnClickListener webHandler;

    /**
     * Passes while quick login is still on and the device is online; otherwise the caller goes
     * straight to the web login page.
     */
    void check(Callback<Void> callback) {
        if (LoginManager.getInstance().isQuickLoginEnabled() && ActivityUtils.isNetworkAvailable()) {
            // The callback runs synchronously, before check returns.
            callback.onResult(Response2.SUCCESS);
        } else {
            callback.onResult(Response2.FAILURE);
        }
    }

    void show(Activity activity, View.OnClickListener sms, View.OnClickListener web) {
        // Set before start so the handlers are in place when PopupFragment builds its views.
        smsHandler = sms;
        webHandler = web;
        AbsActivity.builder(activity, OperateActivity.class)
                .withEntryFragment(PopupFragment.class)
                .withTheme(ResUtils.styleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    public static class PopupFragment extends AbsFragment {

        @Override
        protected int getLayoutId() {
            return ResUtils.layoutId("m4399_ope_account_quick_login");
        }

        @Override
        protected void initViews() {
            findView(ResUtils.viewId("m4399_ope_id_btn_quick_sms")).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            choose(v, smsHandler);
                        }
                    });
            findView(ResUtils.viewId("m4399_ope_id_btn_quick_web")).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            choose(v, webHandler);
                        }
                    });
            findView(ResUtils.viewId("m4399_ope_id_iv_quick_close")).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancel();
                        }
                    });
        }

        @Override
        public boolean handleBackPressed() {
            cancel();
            // Back is consumed and treated like the close button.
            return true;
        }

        /**
         * Each popup answers once; the handlers are let go as soon as one button is used.
         */
        private void choose(View v, View.OnClickListener handler) {
            // Cleared before the handler runs, so a handler that calls show again keeps its new
            // pair.
            smsHandler = null;
            webHandler = null;
            if (handler != null) {
                handler.onClick(v);
            } else {
                // A handler already cleared, as on a second tap, cancels the login instead.
                cancel();
            }
        }

        private void cancel() {
            smsHandler = null;
            webHandler = null;
            // The page is closed before code 18 is reported, so the result arrives with the popup
            // gone.
            goBack();
            LoginManager.getInstance().onOauthResult(new Response2<OauthModel>(18, false,
                    ResUtils.stringId("m4399_ope_account_login_user_cancelled")));
        }
    }
}
