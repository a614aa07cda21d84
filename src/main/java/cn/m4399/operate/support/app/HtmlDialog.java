/*
 * Dialog that loads a URL into an AlWebView and keeps an optional navigation bar in step with the
 * page history. initData builds the bar from the navigation mode and installs a client whose
 * onPageFinished rebinds the return and close buttons. It then starts the load with this dialog as
 * the ErrorCallback and the handlers from createJsHandlers. A load error swaps the web view for an
 * error view with retry and settings actions, and detaching the window destroys the native
 * WebView.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.ErrorCallback;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Dialog that shows a web page, with an optional navigation bar.
 */
public class HtmlDialog extends AbsDialog implements ErrorCallback {

    protected final String url;
    /**
     * One of the NavigationBar NAV_ constants; any other value means no bar is inflated.
     */
    private final int navigation;
    public AlWebView webView;

    private NavigationBar navigationBar;
    protected View errorView;

    public HtmlDialog(@NonNull Activity activity, String url, int navigation,
                      DialogParams builder) {
        super(activity, builder);
        this.url = url;
        this.navigation = navigation;
    }

    /**
     * NAV_OUTSIDE and NAV_INSIDE each inflate their own stub and wrap the inflated bar, and only
     * the outside bar gets the dialog title. Any other value puts the title on the dialog itself
     * and returns an EmptyNavigationBar, whose listener setters do nothing, so later calls need no
     * null check.
     */
    private NavigationBar createNavigationBar() {
        int flags = navigation;
        boolean useNavi = false;
        if (flags == NavigationBar.NAV_OUTSIDE || flags == NavigationBar.NAV_INSIDE) {
            useNavi = true;
        }
        if (useNavi) {
            int stubId;
            boolean inside = (flags == NavigationBar.NAV_INSIDE);
            if (inside) {
                stubId = ResUtils.id("m4399_webview_stub_inside_nav");
            } else {
                stubId = ResUtils.id("m4399_webview_stub_outside_nav");
            }
            ((ViewStub) findViewById(stubId)).inflate();
            NavigationBar bar = new NavigationBar(findViewById(ResUtils.id("m4399_navigation_bar")));
            if (!inside) {
                final CharSequence title = params.title;
                if (title != null) bar.setTitle(title);
                final int titleRes = params.titleRes;
                if (titleRes > 0) bar.setTitle(titleRes);
            }
            return bar;
        } else {
            final CharSequence title = params.title;
            if (title != null) setTitle(title);
            final int titleRes = params.titleRes;
            if (titleRes > 0) setTitle(titleRes);
            return new NavigationBar.EmptyNavigationBar(getContext());
        }
    }

    @Override
    protected void initViews() {
        applyWindowWidth();
    }

    @Override
    protected void initData() {
        navigationBar = createNavigationBar();
        webView = (AlWebView) findViewById(ResUtils.id("m4399_webview_parent"));
        webView
                .setWebViewClient(new AlWebViewClient(getContext(), webView) {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // When the loaded page has history, return steps back one page and close
                        // shuts the dialog; otherwise return closes it. This runs after every page
                        // load, so the buttons follow the current history.
                        if (HtmlDialog.this.webView.canGoBack(url)) {
                            HtmlDialog.this.navigationBar.setReturnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HtmlDialog.this.webView.goBack();
                                }
                            }).setCloseListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HtmlDialog.this.close();
                                }
                            });
                        } else {
                            HtmlDialog.this.bindNavReturn();
                        }
                        super.onPageFinished(view, url);
                    }

                });
        // Passing this as the callback routes load failures to onError.
        webView.loadUrlWithCallback(url, this, createJsHandlers());
    }

    private void bindNavReturn() {
        navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * The default supplies no handlers; subclasses return theirs for the load started in initData.
     */
    protected UrlInterceptor[] createJsHandlers() {
        return new UrlInterceptor[]{};
    }

    /**
     * The single exit used by the navigation buttons and the error view; subclasses may override
     * it to add work before dismissing.
     */
    protected void close() {
        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The native WebView is looked up inside the wrapper and destroyed so it does not outlive
        // the dialog.
        WebView nativeWebview = (WebView) webView.findViewById(ResUtils.id("m4399_native_webview"));
        if (nativeWebview != null) nativeWebview.destroy();
    }

    protected void addJsInterface(Object obj, String name) {
        // The field is looked up again so this works even before initData has assigned it.
        webView = (AlWebView) findViewById(ResUtils.id("m4399_webview_parent"));
        webView.addJsInterface(obj, name);
    }

    @Override
    public void onError(final String url, String description) {
        // A stub can be inflated only once, so the inflated view is kept and reused on later
        // errors.
        if (errorView == null) {
            errorView = ((ViewStub) findViewById(
                    ResUtils.id("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // Return now only closes the dialog, since the failed page has no usable history.
        bindNavReturn();
        errorView.findViewById(ResUtils.id("m4399_webview_error_view_container")).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        // Retry reloads the entry URL, not the failed one, and clears history so
                        // return cannot go back to the failure.
                        webView.loadUrlAndClearHistory(HtmlDialog.this.url);
                    }
                });
        errorView.findViewById(ResUtils.id("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The error header opens the system settings screen.
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }
}
