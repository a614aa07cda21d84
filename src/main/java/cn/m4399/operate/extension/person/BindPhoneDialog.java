/*
 * Web dialog for binding a phone number, which reports back through the "bindPhoneCallback"
 * JavaScript object. Only a result code equal to dialogType (2) makes dismiss call the completion
 * callback. Closing the dialog any other way leaves resultCode at -2 and calls nothing.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.extension.index.BaseHtmlCloseDialog;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * 绑定手机号
 */
class BindPhoneDialog extends BaseHtmlCloseDialog {
    /**
     * Passed to the base dialog as its type and reused as the success code expected from the page.
     */
    private final static int dialogType = 2;
    private final Callback<Void> resultCallback;
    private int resultCode = -2;

    BindPhoneDialog(@NonNull Activity activity, String url, Callback<Void> callback) {
        super(activity, false, url, dialogType, new AbsDialog.DialogParams().setLayoutRes(
                ResUtils.layoutId("m4399_ope_uc_general_html")));
        resultCallback = callback;
    }

    @Override public void dismiss() {
        super.dismiss();

        if (resultCode == dialogType) {
            resultCallback.onResult(Response2.SUCCESS);
        }
    }

    @Override protected void initData() {
        super.initData();
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String msg) {
        // The code is stored before dismiss so that the dismiss override can test it.
        resultCode = code;
        dismiss();
    }
}
