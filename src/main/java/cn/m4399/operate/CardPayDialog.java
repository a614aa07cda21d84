/*
 * Hosts the card payment page in an HTML dialog and exposes the channel and the result callback to
 * its URL interceptors. createJsHandlers supplies three interceptors: one for error URLs, one for
 * pay-info display URLs and one for ac=display URLs. Each of them reports a result through this
 * dialog and then closes it.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class CardPayDialog extends HtmlDialog {
    final CardPayChannel channel;
    final Callback<PayStatus> callback;

    CardPayDialog(CardPayChannel channel, Activity activity, String url,
                  int orientation, AbsDialog.DialogParams params, Callback<PayStatus> callback) {
        super(activity, url, orientation, params);
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    protected UrlInterceptor[] createJsHandlers() {
        return new UrlInterceptor[]{
                new CardErrorWebClient(this),
                new PayInfoDisplayWebClient(this),
                new AcDisplayWebClient(this)
        };
    }
}
