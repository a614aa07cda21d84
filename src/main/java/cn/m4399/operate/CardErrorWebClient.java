/*
 * Handles web-view URLs containing "error" in the card payment dialog. It reports a failed result
 * to the dialog's callback, then closes the dialog.
 */
package cn.m4399.operate;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

class CardErrorWebClient implements UrlInterceptor {
    final CardPayDialog dialog;

    CardErrorWebClient(CardPayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean matches(String url) {
        return url.contains("error");
    }

    @Override
    public boolean intercept(WebView view, String url) {
        String msg = Uri.parse(url).getQueryParameter("msg");
        // Falls back to a generic card-failure text when the URL has no msg parameter or the
        // parameter is empty.
        if (TextUtils.isEmpty(msg)) {
            msg = ResUtils.getText(ResUtils.getString("m4399_pay_impl_card_failed_details_card"));
        }
        Response2<Void> res = new Response2<>(3, false, msg);
        dialog.callback.onResult(dialog.channel.toStatus(res));
        // The callback gets the result first, then the dialog is dismissed and its web view
        // destroyed.
        dialog.dismiss();
        dialog.webView.destroy();
        return true;
    }
}
