/*
 * Wraps a WebView inflated from a layout resource together with a progress bar, configures its
 * settings, and installs an AlWebViewClient and a ProgressChromeClient. Load calls record the
 * entry URL, an ErrorCallback and URL interceptors, and those clients read them back through
 * package fields to report failures, error titles and timeouts. Back navigation treats the entry
 * page and about:blank as having no history. Detaching from the window resets the clients and
 * drops the callback, and reattaching installs fresh clients, so loads that pass interceptors
 * expect the view to be attached.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApkDownloader;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;

import java.util.HashMap;
import java.util.Map;

public class AlWebView extends RelativeLayout {
    public static final String ABOUT_BLANK = "about:blank";

    private WebView webView;
    private AlWebViewClient webViewClient;
    /**
     * Read by AlWebViewClient when a URL ends in ".apk"; when null, that client creates its own
     * ApkDownloader.
     */
    ApkDownloader downloader;
    /**
     * Set by each load-with-callback call and cleared by reset; both clients report failures
     * through it only while it is non-null.
     */
    ErrorCallback errorCallback;
    /**
     * Entry URL of the last callback load; a page finishing on it has its history cleared, and
     * canGoBack treats it as the root.
     */
    String currentUrl;

    public AlWebView(Context context) {
        super(context);
        init(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Empty input is ignored; otherwise the text goes after a space, e.g. origin "UA/1" and "X/2"
     * give "UA/1 X/2", and an empty origin is simply replaced.
     */
    public void appendUserAgent(String userAgent) {
        if (TextUtils.isEmpty(userAgent)) return;
        String origin = webView.getSettings().getUserAgentString();
        if (!TextUtils.isEmpty(origin)) {
            userAgent = origin + " " + userAgent;
        }
        webView.getSettings().setUserAgentString(userAgent);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadUrlAndClearHistory(String url) {
        webView.loadUrl(url);
        // The history is cleared one second later on the view's message queue, so what is dropped
        // is the history present then, not at the time of this call.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Puts back plain clients, which leaves webViewClient null until the view is attached
        // again.
        reset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach reset the clients: set up the ones init sets.
        if (webViewClient == null) {
            setWebViewClient(new AlWebViewClient(getContext(), this));
            webView.setWebChromeClient(new ProgressChromeClient(this));
        }
    }

    public void setDownloader(ApkDownloader downloader) {
        // The same object serves as the WebView's download listener and as the downloader used for
        // ".apk" links caught in shouldOverrideUrlLoading.
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setWebViewClient(AlWebViewClient client) {
        // Keeping the reference lets later loads hand interceptors to this client; a client set
        // straight on the WebView would not receive them.
        webViewClient = client;
        webView.setWebViewClient(client);
    }

    /**
     * @param url         The URL of the resource to load.
     * @param interceptor Interceptors that may take over loading of matching URLs.
     */
    public void loadUrlWithCallback(String url, final ErrorCallback cb,
                                    UrlInterceptor... interceptor) {
        // State is stored before the load starts so page callbacks fired during it see this URL
        // and callback, and setting interceptors also clears their handled flag; webViewClient
        // must be non-null, which does not hold between reset and the next attach.
        currentUrl = url;
        errorCallback = cb;
        webViewClient.setInterceptors(interceptor);
        // An empty header map, so this behaves like a plain load.
        webView.loadUrl(url, new HashMap<String, String>());
    }

    /**
     * @param url         The URL of the resource to load.
     * @param headers     The additional headers to be used in the HTTP request for this URL, specified
     *                    as a map from name to value.
     * @param interceptor Interceptors that may take over loading of matching URLs.
     */
    public void loadUrlWithHeaders(String url, Map<String, String> headers,
                                   ErrorCallback cb, UrlInterceptor... interceptor) {
        currentUrl = url;
        errorCallback = cb;
        webViewClient.setInterceptors(interceptor);
        webView.loadUrl(url, headers);
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Steps back when the page shown is not the entry page and has history; false otherwise.
     */
    public boolean goBack(String url) {
        // The shown URL is preferred; the argument is only a fallback when the WebView has no URL
        // yet.
        String shown = webView.getUrl();
        if (!canGoBack(shown != null ? shown : url)) return false;
        goBack();
        return true;
    }

    public void load(String url, ErrorCallback cb, UrlInterceptor... interceptor) {
        loadUrlWithCallback(url, cb, interceptor);
    }

    public void runScript(String script, ErrorCallback cb, UrlInterceptor... interceptor) {
        // Goes through the callback load, so the script string replaces currentUrl and the error
        // callback like any page load.
        loadUrlWithCallback(script, cb, interceptor);
    }

    public void loadJs(String script) {
        webView.loadUrl(script);
    }

    public void runJs(String script) {
        webView.loadUrl(script);
    }

    public void addUserAgentInfo(String userAgent) {
        appendUserAgent(userAgent);
    }

    public void registerJavascriptInterface(Object object, String name) {
        addJsInterface(object, name);
    }

    public void addJavascriptInterface(Object object, String name) {
        addJsInterface(object, name);
    }

    public void destroy() {
        webView.destroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Below KitKat images start off, and AlWebViewClient.onPageFinished switches them on once
        // a page has finished.
        settings.setLoadsImagesAutomatically(!(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT));

        // The options user agent is appended through appendUserAgent, so an empty option leaves
        // the default string unchanged.
        appendUserAgent(AppContext.getOptions().userAgent);
    }

    public void reset() {
        // Plain clients replace both installed ones so the WebView no longer calls into the client
        // released below or into the progress client.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }

        // With the callback gone, error titles, load errors and timeouts are no longer reported;
        // currentUrl is kept.
        errorCallback = null;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * Builds a javascript: URL calling a function on window; numbers go in unquoted, null becomes
     * undefined, and anything else becomes a quoted string with backslash, quote and line breaks
     * escaped. Example: method "cb" with 1, "it's" and null loads
     * javascript:window.cb(1,'it\'s',undefined);.
     */
    public void callJavascript(String method, Object... args) {
        StringBuilder arg = new StringBuilder();
        if (args != null && args.length > 0) {
            for (Object o : args) {
                if (o == null) {
                    o = "undefined";
                } else if (!(o instanceof Number)) {
                    // escape the value so it stays a single JS string literal
                    o = "'" + String.valueOf(o).replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r") + "'";
                }
                // Commas go only between arguments, so a single argument gets no separator.
                if (arg.length() > 0) {
                    arg.append(",");
                    arg.append(o);
                } else {
                    arg.append(o);
                }
            }
            String call = String.format("javascript:window.%s(%s);", method, arg.toString());
            webView.loadUrl(call);
        } else {
            // No arguments, or a null array, yields an empty call such as javascript:window.cb();.
            webView.loadUrl(String.format("javascript:window.%s();", method));
        }
    }

    /**
     * The argument must be non-null. False on about:blank, which the error paths load, and on the
     * entry page, whose history onPageFinished clears; otherwise the WebView history decides.
     */
    public boolean canGoBack(String currentUrl) {
        return !currentUrl.equals(ABOUT_BLANK) && !currentUrl.equals(this.currentUrl) && webView.canGoBack();
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout must be inflated into this view before initWebView can find the WebView by
        // id.
        inflater.inflate(ResUtils.layout("m4399_ope_support_webview_layout"), this);

        initWebView();
    }

    private void initWebView() {
        webView = (WebView) findViewById(ResUtils.id("m4399_native_webview"));
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back is consumed only on key down with history and a network connection; every
                // other case returns false so the key goes on to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                        if (ActivityUtils.isNetworkAvailable()) {
                            webView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webViewClient = new AlWebViewClient(getContext(), this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new ProgressChromeClient(this));

        configureSettings();
    }

    public void clearData() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // CookieManager is a process-wide singleton, so cookies are removed for every WebView in
        // the app, while new cookies are still accepted.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    /**
     * Drives the layout's progress bar and treats a page title containing any configured error
     * title as a failed load.
     */
    public static class ProgressChromeClient extends WebChromeClient {
        private final AlWebView mAlWebView;
        private String[] mErrorTitle;

        public ProgressChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        private String[] errorTitles() {
            // Loaded from resources on first use and kept for the life of this client.
            if (mErrorTitle == null) {
                mErrorTitle = ResUtils.resources().getStringArray(ResUtils.array("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            SmoothProgressBar progressBar = (SmoothProgressBar) mAlWebView.findViewById(ResUtils.id("m4399_smooth_progress_bar"));
            progressBar.changeProgress(newProgress, true);

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            super.onReceivedTitle(view, title);
            Logger.log("onReceivedTitle: %s, %s", title, mAlWebView.currentUrl);

            final ErrorCallback cb = mAlWebView.errorCallback;
            if (cb == null) return;
            if (title == null) return;

            for (String errorTitle : errorTitles()) {
                if (title.contains(errorTitle)) {
                    cb.onError(mAlWebView.currentUrl, title);

                    // Only the first matching title reports; loading about:blank then makes
                    // canGoBack return false.
                    view.loadUrl(ABOUT_BLANK);
                    break;
                }
            }
        }
    }
}
