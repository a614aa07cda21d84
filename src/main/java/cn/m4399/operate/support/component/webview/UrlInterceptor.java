package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

import cn.m4399.operate.Predicate;

public interface UrlInterceptor extends Predicate<String> {
    /**
     * Check if the url should be intercepted
     *
     * @param url current url
     * @return return true if it will be intercepted
     */
    boolean test(String url);

    /**
     * Handle an intercepted url.
     *
     * @param webView {@link WebView}
     * @param url     current url
     * @return the new intercept state; while true, no further urls are intercepted
     */
    boolean intercept(WebView webView, String url);
}
