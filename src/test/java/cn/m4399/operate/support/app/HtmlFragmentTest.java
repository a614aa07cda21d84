/*
 * Covers the web page host and AlWebView. launch starts OperateActivity from the game, and the
 * host loads the entry URL into its WebView. A load error hides the web parent, shows an error
 * view and loads AlWebView.ABOUT_BLANK; clicking the error view reloads the entry. The other tests
 * reach the WebViewClient that AlWebView installs through the Robolectric shadow and call
 * shouldOverrideUrlLoading directly to see how UrlInterceptors are consulted.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.ErrorCallback;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlFragmentTest {
    private static final String ENTRY = "https://m.api.example/openapi/page.html";

    @Before
    public void setUp() {
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadsEntryShowsErrorViewAndRetries() {
        Activity game = Robolectric.setupActivity(Activity.class);
        // launch only issues the intent; the host activity is built from it below.
        HtmlFragment.builder().setEntryUrl(ENTRY).setTitle("Help").launch(game, OperateActivity.class);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), started.getComponent().getClassName());

        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        // Idling runs the posted work that loads the entry URL.
        ShadowLooper.idleMainLooper();
        WebView web = host.findViewById(ResUtils.id("m4399_native_webview"));
        assertEquals(ENTRY, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Simulates a failed host lookup for the entry URL.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", ENTRY);
        View error = host.findViewById(ResUtils.id("m4399_webview_error_view_container"));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, host.findViewById(ResUtils.id("m4399_webview_parent")).getVisibility());
        assertEquals(AlWebView.ABOUT_BLANK, shadowOf(web).getLastLoadedUrl());

        // Clicking the error view hides it and loads the entry again.
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(ENTRY, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void interceptorReceivesOnlyTheUrlItMatches() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The view is used without being attached to the window.
        AlWebView alWebView = new AlWebView(activity);
        final List<String> intercepted = new ArrayList<>();
        // The error callback is empty because only interception is checked here.
        alWebView.loadUrlWithCallback(ENTRY, new ErrorCallback() {
            @Override
            public void onError(String url, String description) {
            }
        }, new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                // A prefix match, so a URL with a query string such as "?code=42" also matches.
                return url.startsWith("https://m.api.example/openapi/oauth-callback.html");
            }

            @Override
            public boolean intercept(WebView webView, String url) {
                intercepted.add(url);
                return true;
            }
        });
        WebView web = alWebView.findViewById(ResUtils.id("m4399_native_webview"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The URL does not match, so the client does not override the load and intercept is not
        // called.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.api.example/openapi/other.html"));
        String callback = "https://m.api.example/openapi/oauth-callback.html?code=42";
        assertTrue(client.shouldOverrideUrlLoading(web, callback));
        // intercept ran exactly once, with the full URL including its query.
        assertEquals("[" + callback + "]", intercepted.toString());
    }

    @Test
    public void viewAttachedAgainLoadsThroughItsInterceptors() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlWebView alWebView = new AlWebView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Added, removed and added again before load, so the interceptor is set on a view that has
        // been reattached.
        content.addView(alWebView);
        content.removeView(alWebView);
        content.addView(alWebView);
        alWebView.load(ENTRY, null, new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                return true;
            }

            @Override
            public boolean intercept(WebView webView, String url) {
                return true;
            }
        });
        WebView web = alWebView.findViewById(ResUtils.id("m4399_native_webview"));
        // The interceptor matches every URL, so true here shows it reached the client after the
        // reattach.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ENTRY + "?next=1"));
    }
}
