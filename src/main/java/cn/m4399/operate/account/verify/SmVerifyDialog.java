/*
 * Builds on BaseVerifyDialog: after the base initData, it enables JavaScript in the layout's
 * WebView, loads url with ab_id appended, and routes each navigation the WebViewClient sees to
 * onPageUrl. URLs without a non-empty v_token load as usual. The first one that has one is kept
 * from loading, the inherited callback gets v_token, ab_id and type "2" with a success response,
 * and the dialog is dismissed.
 */
package cn.m4399.operate.account.verify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;

/**
 * Web captcha (server type 2): the verify page is loaded with the ab_id, and once passed it opens
 * a URL carrying "v_token", which ends the verification.
 */
class SmVerifyDialog extends BaseVerifyDialog {
    /**
     * Sent back as "type" so the receiver can tell this kind of verification apart.
     */
    private static final String TYPE_SM = "2";

    private final String url;
    private final String abId;

    SmVerifyDialog(@NonNull Activity activity, String url, String abId,
                   Callback<VerifyResult> callback) {
        super(activity, new DialogParams().setLayoutRes(ResUtils.layoutId("m4399_ope_verify_sm_fragment")),
                callback);
        this.url = url;
        this.abId = abId;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initData() {
        super.initData();
        WebView webView = (WebView) findViewById(ResUtils.viewId("m4399_ope_id_wv_sm_verify"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                return onPageUrl(pageUrl);
            }
        });
        // appendQueryParameter keeps any query already in url and encodes abId.
        webView.loadUrl(Uri.parse(url).buildUpon()
                .appendQueryParameter("ab_id", abId).build().toString());
    }

    /**
     * @return true when the URL carries the token, so the page does not open it
     */
    boolean onPageUrl(String pageUrl) {
        Uri uri = Uri.parse(pageUrl);
        // getQueryParameter throws on opaque URIs such as mailto:, so only hierarchical ones are
        // read.
        String token = uri.isHierarchical() ? uri.getQueryParameter("v_token") : null;
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        Toaster2.show(ResUtils.stringId("m4399_ope_verify_success"));
        callback.onResult(new Response2<>(Response2.SUCCESS,
                new VerifyResult()
                        .add("v_token", token)
                        .add("ab_id", abId)
                        .add("type", TYPE_SM)));
        dismiss();
        return true;
    }
}
