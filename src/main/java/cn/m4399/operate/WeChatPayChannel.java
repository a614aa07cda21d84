/*
 * Pays an order by loading its url in a web view with a fixed Referer header, and hands any page
 * link that contains the payment app's scheme to that app through a view intent. Web view errors
 * and launch failures report a failed status with code 3 to the callback and send a tracking
 * event. A successful launch marks the provider as waiting to inquire the result. Before paying,
 * validateOrderNo only checks that the app is installed and ignores the order id.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.ErrorCallback;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class WeChatPayChannel extends BasePayProvider {
    public static final String PAY_URL = "https://pay.example";

    @Override
    protected void startPay(final FragmentActivity activity,
                            final JSONObject order,
                            final Callback<PayStatus> callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", PAY_URL);
        final AlWebView webView = new AlWebView(activity);
        // The order's url field is loaded, and a missing field gives an empty string.
        webView.loadUrlWithHeaders(order.optString("url"), headers, new ErrorCallback() {
                    @Override
                    public void onError(String url, String error) {
                        Response2<Void> response = new Response2<>(3, false,
                                ResUtils.stringId("m4399_pay_impl_wechat_error_miss_protocol"));
                        callback.onResult(toStatus(response));
                        new EventTracker().setAction("pay.third.wechat.request_scheme")
                                .putUrl(url).putErrorResponse(error).putStatusCode(3)
                                .report();
                        webView.reset();
                    }
                },
                new UrlInterceptor[]{
                        new UrlInterceptor() {
                            @Override
                            public boolean matches(String url) {
                                // Any url that contains the scheme anywhere matches, not only urls
                                // that start with it.
                                return url.contains("weixin://");
                            }

                            @Override
                            public boolean intercept(WebView view, String url) {
                                launchWeChat(url);
                                webView.reset();
                                // Returning true consumes the url, so the web view does not try to
                                // load the scheme itself.
                                return true;
                            }

                            private void launchWeChat(String launchUrl) {
                                Intent wechat = new Intent(Intent.ACTION_VIEW);
                                // Setting the package limits the intent to that one app; if the
                                // app is absent, startActivity throws and the catch reports the
                                // launch error.
                                wechat.setPackage("com.tencent.mm");
                                wechat.setData(Uri.parse(launchUrl));
                                try {
                                    activity.startActivity(wechat);
                                    AppContext.TransitionConfig animate = AppContext.getOptions();
                                    activity.overridePendingTransition(animate.enterAnim, animate.exitAnim);
                                    // needInquire and startTime record the hand-off so the result
                                    // can be checked when the user comes back.
                                    needInquire = true;
                                    startTime = System.currentTimeMillis();
                                    // The status is set to 2 only after the activity start
                                    // succeeded.
                                    updateStatus(2);
                                } catch (Exception e) {
                                    Response2<Void> response = new Response2<>(3, false,
                                            ResUtils.stringId("m4399_pay_impl_wechat_error_launch_wechat"));
                                    callback.onResult(toStatus(response));
                                    reportError(e, wechat, "pay.third.wechat.launch_app");
                                }
                            }
                        }
                });
    }

    @Override
    protected Response2<Void> validateOrderNo(String orderId) {
        // A missing app fails with code 3, the same code the payment errors use.
        return ActivityUtils.isWeChatInstalled() ? Response2.SUCCESS : new Response2<Void>(3, false,
                ResUtils.stringId("m4399_pay_impl_wechat_error_not_installed"));
    }
}
