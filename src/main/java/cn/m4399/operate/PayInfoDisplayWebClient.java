/*
 * Treats any web-view URL containing "pay_info_display" as a failed card payment. It reports a
 * fixed failure message, closes the dialog and destroys its web view.
 */
package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

class PayInfoDisplayWebClient implements UrlInterceptor {
    final CardPayDialog dialog;

    PayInfoDisplayWebClient(CardPayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean matches(String url) {
        return url.contains("pay_info_display");
    }

    @Override
    public boolean intercept(WebView view, String url) {
        // Unlike the error client, this one takes no message from the URL.
        Response2<Void> res = new Response2<>(3, false,
                ResUtils.getString("m4399_pay_impl_card_failed_details_card"));
        dialog.callback.onResult(dialog.channel.toStatus(res));
        dialog.dismiss();
        dialog.webView.destroy();
        return true;
    }
}
