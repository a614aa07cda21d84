/*
 * Shows a secondary user center web page under a native navigation bar. The bar's title comes from
 * the caller, its back button calls onBackPressed and its text action returns to the game. In game
 * box mode, when the router action is available, links to game detail pages whose last path
 * segment is a positive number open the native game detail instead. The information center page
 * renders in software and gets no interceptor.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {

    /**
     * initData and createJsHandlers compare this against the localized information-center string,
     * so special handling applies only when the exact displayed text is passed.
     */
    private final String title;

    public UserCenterHtmlDialog(@NonNull Activity activity, String title, String url) {
        super(activity,
                false,
                url,
                NavigationBar.NAV_OUTSIDE,
                new AbsDialog.DialogParams().setLayoutRes(ResUtils.layoutId("m4399_ope_uc_general_html")));
        this.title = title;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Looks up the inner WebView by id inside the base dialog's web view container and
        // destroys it after the base dismiss; if no such view is found, nothing is destroyed.
        WebView webView = (WebView) this.webView.findViewById(ResUtils.viewId("m4399_native_webview"));
        if (webView == null) {
            return;
        }
        webView.destroy();
    }

    @Override
    protected void initData() {
        super.initData();

        // This container receives the optional software layer and also hosts the navigation bar.
        View root = findViewById(ResUtils.viewId("m4399_ope_id_ll_container"));

        // 信息中心页面使用软件渲染
        boolean bugReport = title.equals(ResUtils.getString(ResUtils.stringId("m4399_ope_uc_information_center")));
        if (bugReport) {
            root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        new NavigationBar(root)
                .setTitle(title)
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .setActionListener(ResUtils.layoutId("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                returnToGame();
                            }
                        });
    }

    @Override
    protected UrlInterceptor[] createJsHandlers() {
        boolean bugReport = title.equals(ResUtils.getString(ResUtils.stringId("m4399_ope_uc_information_center")));
        // Returns null, so this class installs no interceptors, for the information center page
        // and on devices where the router action does not resolve.
        if (bugReport || !ActionRouter.isActionAvailable("com.m4399.gamecenter.action.ROUTER")) {
            return null;
        }

        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                boolean interest = false;
                // 游戏详情链接且末段为正整数时拦截
                if (ActivityUtils.isGameBoxMode()
                        && TextUtils.indexOf(url, "http://a.4399.cn/mobile") != -1) {
                    // For example, a last segment of 123.html gives id 123, which matches, while
                    // 0.html fails the positive check and abc.html fails the digit check.
                    String id = Uri.parse(url).getLastPathSegment().replace(".html", "");
                    interest = TextUtils.isDigitsOnly(id) && Integer.parseInt(id) > 0;
                }
                return interest;
            }

            @Override
            public boolean intercept(WebView webView, String url) {
                // Repeats the extraction done in matches, which has already confirmed a positive
                // numeric id, then launches the native game detail through ActionRouter.
                String id = Uri.parse(url).getLastPathSegment().replace(".html", "");
                new ActionRouter()
                        .gameDetail(Integer.parseInt(id))
                        .launch(getOwnerActivity());

                return false;
            }
        }};
    }
}
