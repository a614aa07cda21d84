/*
 * Intercepts web-view URLs containing "ac=display" in the card payment dialog. It records the URL
 * as the inquiry address, then starts an order query, and InquireCallback reports that query's
 * result.
 */
package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

class AcDisplayWebClient implements UrlInterceptor {
    final CardPayDialog dialog;

    AcDisplayWebClient(CardPayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean matches(String url) {
        return url.contains("ac=display");
    }

    @Override
    public boolean intercept(WebView view, String url) {
        dialog.channel.statusManager().setInquiryUrl(url);
        dialog.channel.queryOrder(new InquireCallback(this));
        return true;
    }
}
