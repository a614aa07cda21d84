package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * matches is asked before intercept. The first matching interceptor in array order handles the
 * url.
 */
public interface UrlInterceptor {
    /**
     * Check if the url should be intercepted
     *
     * @param url current url
     * @return return true if it will be intercepted
     */
    boolean matches(String url);

    /**
     * Handle an intercepted url.
     *
     * @param webView {@link WebView}
     * @param url     current url
     * @return the new intercept state; while true, no further urls are intercepted
     */
    boolean intercept(WebView webView, String url);
}
