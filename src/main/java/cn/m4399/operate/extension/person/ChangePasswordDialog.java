/*
 * Password-change web page shown as a dialog. launch first asks AuthUrlLoader for a page address
 * of type CHANGE_PASSWORD and shows the dialog only when an address comes back. After each page
 * load, a script hands the page body to the TimeoutCheck bridge, where an empty body counts as a
 * server timeout. A timeout runs the load's error handling, which also reports the url, the user
 * agent and the body to EventTracker. A navigation to an address containing result=success is
 * intercepted to confirm the change, return to the game and log out.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.EventTracker;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.extension.index.BaseHtmlCloseDialog;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.ErrorCallback;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class ChangePasswordDialog extends BaseHtmlCloseDialog {

    /**
     * The operation type sent to the server to get the password-change page address.
     */
    private static final String TYPE_KEY = "CHANGE_PASSWORD";

    /**
     * The error handling of the last page load, run by TimeoutCheck.
     */
    private ErrorCallback timeoutCallback;

    private ChangePasswordDialog(@NonNull Activity activity, String url) {
        super(activity, false, url, NavigationBar.NAV_OUTSIDE, new AbsDialog.DialogParams().setLayoutRes(ResUtils
                .layoutId("m4399_ope_uc_general_html")));
    }

    static void launch(final Activity activity) {
        // The loader shows its own progress dialog and drops the request when the activity is no
        // longer alive.
        AuthUrlLoader.requestAuthUrl(activity, TYPE_KEY, new Callback<String>() {
            @Override public void onResult(Response2<String> response) {
                if (response.isSuccess()) {
                    new ChangePasswordDialog(activity, response.getData()).show();
                } else {
                    Toaster2.show(response.getMessage());
                }
            }
        });
    }

    @Override protected void initData() {
        super.initData();
        initTitleBar();
        // Registered under the name the injected script calls, window.TimeoutCheck.
        webView.addJsInterface(new TimeoutCheck(), "TimeoutCheck");

        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The assignment inside the argument list runs before runScript, so
                // timeoutCallback already points at this load's handler when the page calls
                // checkResponse.
                ChangePasswordDialog.this.webView.runScript("javascript:window.TimeoutCheck.checkResponse(document." +
                        "body.innerHTML);", timeoutCallback = new ErrorCallback() {
                    @Override public void onError(String url, String body) {
                        // Runs the base dialog's error handling first, then reports the failing
                        // url, the WebView user agent and the body.
                        ChangePasswordDialog.super.onError(url, body);
                        new EventTracker().putUrl(url)
                                .putBlankValue(ChangePasswordDialog.this.webView.getUserAgent())
                                .putErrorResponse(body)
                                .report();
                    }
                }, new UrlInterceptor() {
                    @Override public boolean matches(String url) {
                        // Any address containing result=success, for example one ending in
                        // ?result=success, counts as a completed change.
                        return url.contains("result=success");
                    }

                    @Override public boolean intercept(WebView target, String url) {
                        // Confirm and return to game once the password is changed.
                        new ConfirmDialog(getOwnerActivity(), new AbsDialog.DialogParams()
                                .setNegativeButton(ResUtils.stringId("m4399_ope_confirm"),
                                        new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog,
                                                                          int which) {
                                                dialog.dismiss();
                                                returnToGame();
                                                AccountLauncher.logout(true);
                                            }
                                        })
                                .setTitleRes(
                                        ResUtils.stringId("m4399_ope_uc_change_pwd_warning_msg"))).show();
                        return true;
                    }
                });
            }
        });
    }

    /**
     * The page's "TimeoutCheck" object: a page that loaded with an empty body (the server timed
     * out) runs the error handling of the load.
     */
    @Keep
    private class TimeoutCheck {
        @JavascriptInterface
        public void checkResponse(final String body) {
            // Returns for any body with visible text, so only a null, empty or whitespace-only
            // body such as "  " counts as a timeout. Nothing runs until the first page finishes
            // and sets timeoutCallback.
            if (!TextUtils.isEmpty(body == null ? null : body.trim()) || timeoutCallback == null) {
                return;
            }
            // JavaScript bridge calls arrive on a WebView background thread, so the error handling
            // is posted to the UI thread.
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads timeoutCallback when it runs, so a newer load's handler is used if one
                    // has replaced it meanwhile.
                    timeoutCallback.onError(url, body);
                }
            });
        }
    }

    private void initTitleBar() {
        new NavigationBar(findViewById(ResUtils.id("m4399_ope_id_ll_container")))
                .setTitle(Integer.valueOf(ResUtils.stringId(
                        "m4399_ope_uc_action_change_pwd")))
                .setReturnListener(new View.OnClickListener() {
                    // Return closes only this dialog, while the action button leaves through
                    // returnToGame.
                    @Override public void onClick(View v) {
                        dismiss();
                    }
                })
                .setActionListener(ResUtils.layoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                returnToGame();
                            }
                        });
    }
}
