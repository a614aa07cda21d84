/*
 * Fragment that loads an entry URL into an AlWebView and can be shown either as a dialog or inside
 * an AbsActivity. Its arguments bundle, filled by HtmlFragmentBuilder, carries the URL, title,
 * navigation mode and orientation. onCreate reads the URL and orientation, initViews builds the
 * navigation bar and web view clients, and onViewCreated starts the load with this fragment as the
 * ErrorCallback. Load errors go through onError to onLoadFailed, which shows a retry view, and
 * file chooser results are forwarded to the chrome client.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.ErrorCallback;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Fragment that shows a web page, hosted in an activity or shown as a dialog.
 */
public class HtmlFragment extends AbsFragment implements ErrorCallback {

    /**
     * Argument keys shared with HtmlFragmentBuilder: the builder writes them and this fragment
     * reads them.
     */
    static final String NAVIGATION_KEY = "HtmlFragment.KEY_NAVIGATION";
    static final String ENTRY_URL_KEY = "HtmlFragment.KEY_ENTRY_URL";
    /**
     * Written by the builder's mode and setType; unlike the other keys, it is public.
     */
    public static final String MODE_KEY = "HtmlFragment.KEY_MODE";
    static final String ORIENTATION_KEY = "HtmlFragment.KEY_ORIENTATION";

    protected View errorView;
    protected String url;
    private NavigationBar navigationBar;
    protected AlWebView webView;
    /**
     * Kept so onActivityResult can hand file chooser results back to it.
     */
    private FileChooseWebChromeClient chromeClient;

    public static HtmlFragmentBuilder builder() {
        return new HtmlFragmentBuilder();
    }

    private NavigationBar createNavigationBar() {
        // With no arguments at all the mode is NAV_NONE, but with arguments that lack the key it
        // is NAV_OUTSIDE. So a builder-made fragment gets an outside bar unless setNavigation says
        // otherwise.
        int navi = getArguments() == null ? NavigationBar.NAV_NONE :
                getArguments().getInt(NAVIGATION_KEY, NavigationBar.NAV_OUTSIDE);
        boolean useNavi = false;
        if (navi == NavigationBar.NAV_OUTSIDE || navi == NavigationBar.NAV_INSIDE) {
            useNavi = true;
        }
        if (useNavi) {
            int stubId;
            boolean inside = (navi == NavigationBar.NAV_INSIDE);
            if (inside) {
                stubId = ResUtils.id("m4399_webview_stub_inside_nav");
            } else {
                stubId = ResUtils.id("m4399_webview_stub_outside_nav");
            }
            ((ViewStub) findView(stubId)).inflate();
            // The bar is found inside the fragment root after the stub is inflated. Only the
            // outside bar gets the fragment title, and only when it is non-empty; any other mode
            // yields an EmptyNavigationBar whose listener setters do nothing.
            NavigationBar bar = new NavigationBar(rootView);
            String title = getFragmentTitle();
            if (!inside && !TextUtils.isEmpty(title)) bar.setTitle(title);
            return bar;
        } else {
            return new NavigationBar.EmptyNavigationBar(getContext());
        }
    }

    private void bindNavReturn() {
        navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    @Override
    protected boolean isValid() {
        // Always returns true; its work is to load url from the arguments, falling back to an
        // empty string.
        url = getArguments() == null ? "" : getArguments().getString(ENTRY_URL_KEY, "");
        return true;
    }

    @Override
    protected void initViews() {
        // webView is assigned here and used later by onViewCreated, onActivityResult and the error
        // view, so this must run before them.
        navigationBar = createNavigationBar();
        webView = (AlWebView) findView(ResUtils.id("m4399_webview_parent"));
        webView
                .setWebViewClient(new AlWebViewClient(getContext(), webView) {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // After each page load, return goes back in history when the page has any
                        // and close ends the fragment; otherwise return ends it directly.
                        if (HtmlFragment.this.webView.canGoBack(url)) {
                            HtmlFragment.this.navigationBar.setReturnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HtmlFragment.this.webView.goBack();
                                }
                            }).setCloseListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HtmlFragment.this.close();
                                }
                            });
                        } else {
                            HtmlFragment.this.bindNavReturn();
                        }
                        super.onPageFinished(view, url);
                    }

                });
        // The chrome client is tied to this fragment so it can launch a file picker and later
        // receive its result.
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    protected UrlInterceptor[] createJsHandlers() {
        return new UrlInterceptor[]{};
    }

    /**
     * getDialog is non-null only when the fragment was shown as a dialog, as through
     * HtmlFragmentBuilder.show. When added to an activity, it navigates back instead.
     */
    protected void close() {
        if (getDialog() != null) {
            dismiss();
        } else {
            goBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded whatever its request code; the chrome client was set in
        // initViews.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called here for its side effect of setting url before the views are built.
        isValid();
        // An orientation is applied only when the builder set one.
        if (getArguments() != null && getArguments().containsKey(ORIENTATION_KEY)) setOrientation(getArguments().getInt(ORIENTATION_KEY));
        setStyle(STYLE_NORMAL, AppContext.getTheme());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back presses and outside touches do not dismiss the dialog, so leaving goes through
        // close.
        dialog.setCancelable(false);

        final Window window = dialog.getWindow();
        if (window != null) window.setWindowAnimations(AppContext.getOptions().windowAnimations);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is null if the views were never built, so the guard skips cleanup in that case.
        if (webView != null) {
            WebView nativeWebview = (WebView) webView.findViewById(ResUtils.id("m4399_native_webview"));
            if (nativeWebview != null) nativeWebview.destroy();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Loading starts once the view exists, using the url read in onCreate and any handlers a
        // subclass supplies.
        webView.loadUrlWithCallback(url, this, createJsHandlers());
    }

    @Override
    public boolean onBackIntercepted() {
        // Always false; no back handling is added here.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.layout("m4399_ope_support_fragment_html");
    }

    @Override
    public void onError(String url, String description) {
        // Delegates so that both this callback and onPageError reach the same handling.
        onLoadFailed(url, description);
    }

    /**
     * Shows the error view; subclasses that handle a load error their own way override this.
     */
    public void onLoadFailed(final String url, String description) {
        // The error view is inflated from its stub on the first error and reused afterwards, since
        // a stub can inflate only once.
        if (errorView == null) {
            errorView = ((ViewStub) findView(
                    ResUtils.id("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // Return is rebound to close because the failed page has no history to go back through.
        bindNavReturn();
        errorView.findViewById(ResUtils.id("m4399_webview_error_view_container")).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        // Retry hides the error view and reloads the entry URL from the arguments,
                        // clearing history so return cannot land on the failed page.
                        webView.loadUrlAndClearHistory(HtmlFragment.this.url);
                    }
                });
        errorView.findViewById(ResUtils.id("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The error header opens the system settings screen.
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    /**
     * Public entry for reporting a page error from outside; it takes the same path as a load
     * failure.
     */
    public void onPageError(String url, String description) {
        onError(url, description);
    }

    public static class HtmlFragmentBuilder {
        /**
         * Collects the arguments handed to the fragment or the host activity; each setter returns
         * this so calls chain.
         */
        protected final Bundle args = new Bundle();
        protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;
        /**
         * -1 is passed to forResult when requestCode is never called.
         */
        protected int requestCode = -1;

        protected HtmlFragmentBuilder() {
        }

        public HtmlFragmentBuilder setFragmentClass(Class<? extends HtmlFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public HtmlFragmentBuilder setEntryUrl(String url) {
            args.putString(ENTRY_URL_KEY, url);
            return this;
        }

        public HtmlFragmentBuilder setTitle(String title) {
            // Title text and title resource share one key, so whichever setter runs last wins:
            // setTitle("A") followed by setTitleRes(5) leaves the int.
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        public void show(FragmentActivity activity) {
            AbsFragment fragment = build();
            // The fragment class name serves as the tag for the dialog shown here.
            fragment.show(activity.getSupportFragmentManager(), fragmentClass.getName());
        }

        public HtmlFragmentBuilder setTitleRes(Integer titleRes) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", titleRes);
            return this;
        }

        public HtmlFragmentBuilder setNavigation(int navigation) {
            args.putInt(NAVIGATION_KEY, navigation);
            return this;
        }

        public AbsFragment build() {
            return AbsFragment.newInstance(fragmentClass, args);
        }

        public void showInActivity(@Nullable FragmentActivity activity, boolean addToBack) {
            // Only an AbsActivity host can show the fragment; for null or any other activity
            // nothing happens.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = build();
                ((AbsActivity) activity).showFragment(fragment, addToBack);
            }
        }

        public void addToActivity(@Nullable FragmentActivity activity) {
            // Same rule as showInActivity, but the fragment is added rather than shown.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = build();
                ((AbsActivity) activity).addFragment(fragment);
            }
        }

        // The same setters under the names other callers use.
        public HtmlFragmentBuilder withFragment(Class<? extends HtmlFragment> cls) { return setFragmentClass(cls); }
        public HtmlFragmentBuilder fragment(Class<? extends HtmlFragment> cls) { return setFragmentClass(cls); }
        public HtmlFragmentBuilder setFragment(Class<? extends HtmlFragment> cls) { return setFragmentClass(cls); }
        public HtmlFragmentBuilder withUrl(String url) { return setEntryUrl(url); }
        public HtmlFragmentBuilder url(String url) { return setEntryUrl(url); }
        public HtmlFragmentBuilder setUrl(String url) { return setEntryUrl(url); }
        public HtmlFragmentBuilder withTitle(int titleRes) { return setTitleRes(titleRes); }
        public HtmlFragmentBuilder setTitle(int titleRes) { return setTitleRes(titleRes); }
        public HtmlFragmentBuilder title(int titleRes) { return setTitleRes(titleRes); }
        public HtmlFragmentBuilder titleRes(Integer titleRes) { return setTitleRes(titleRes); }
        public HtmlFragmentBuilder title(String title) { return setTitle(title); }
        public HtmlFragmentBuilder mode(int mode) { args.putInt(MODE_KEY, mode); return this; }
        public HtmlFragmentBuilder setType(int mode) { return mode(mode); }
        public HtmlFragmentBuilder setOrientation(int orientation) { args.putInt(ORIENTATION_KEY, orientation); return this; }
        public HtmlFragmentBuilder requestCode(int requestCode) { this.requestCode = requestCode; return this; }
        public void start(Activity activity, Class<? extends AbsActivity> hostClass) { launch(activity, hostClass); }
        public void start(Activity activity, int themeRes, Class<? extends AbsActivity> hostClass) { launch(activity, themeRes, hostClass); }

        public void launch(Activity activity, Class<? extends AbsActivity> hostClass) {
            // Without an explicit theme, the host activity uses the platform fullscreen no-title
            // theme.
            launch(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen, hostClass);
        }

        public void launch(Activity activity, int themeRes,
                           Class<? extends AbsActivity> hostClass) {
            // Starts the host activity with this fragment class as its entry, along with the
            // collected arguments and the request code.
            AbsActivity.builder(activity, hostClass).withEntryFragment(fragmentClass)
                    .withTheme(themeRes)
                    .setArgs(args).forResult(requestCode).start();
        }
    }
}
