/*
 * Handles page events for an AlWebView: navigations are routed, in order, to an SMS composer, an
 * APK download, the caller's URL interceptors, or default loading. Each page start arms a
 * 30-second timeout that reports through the wrapper's ErrorCallback unless the page finishes or
 * another page starts first; load errors also go to that callback after showing about:blank.
 * Interceptors come from setInterceptors, and once one returns true from intercept, none run again
 * until the next setInterceptors. release drops the timeout, interceptors and both references, so
 * AlWebView.reset installs a plain client before calling it.
 */
package cn.m4399.operate.support.component.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApkDownloader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.Toaster2;

public class AlWebViewClient extends WebViewClient {
    /**
     * 30 × 1000 = 30000 ms, so a page still loading after 30 seconds is reported as timed out.
     */
    private static final long TIMEOUT_MILLIS = 30 * 1000;

    private AlWebView webView;
    /**
     * URL of the most recent page start; the timeout fires only if it still equals the URL that
     * armed it.
     */
    private String lastUrl;
    private Context context;
    /**
     * True once an interceptor returns true; handleInterceptors then lets every URL through until
     * setInterceptors resets it.
     */
    private boolean interceptHandled;
    private UrlInterceptor[] interceptors;
    /**
     * Set to null after an interception or release, which stops timeouts for the rest of this
     * client's life.
     */
    private LoadTimeoutTask timeoutTask;

    protected AlWebViewClient(Context context, AlWebView webView) {
        this.webView = webView;
        this.context = context;
        timeoutTask = new LoadTimeoutTask();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.log("++++++  onPageFinished: %s", url);
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        // stop timeout task
        if (timeoutTask != null) {
            // An empty URL turns the already posted task into a no-op when it runs.
            timeoutTask.url = "";
        }
        view.requestFocus();

        // The entry page finishing clears history so back navigation cannot leave it.
        if (url.equals(webView.currentUrl)) {
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.log(">>>>>>  onPageStarted : %s", url);
        lastUrl = url;

        // An intercepted start skips arming the timeout.
        if (handleInterceptors(view, url)) return;

        // start timeout task
        if (timeoutTask != null) {
            timeoutTask.start(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String desc, String failingUrl) {
        Logger.log("======  onReceivedError: %s, %s", desc, failingUrl);

        if (handleInterceptors(view, failingUrl)) return;

        final ErrorCallback cb = webView.errorCallback;
        if (cb != null) {
            // about:blank replaces the browser's error page before reporting, and only when a
            // callback is set.
            view.loadUrl("about:blank");

            cb.onError(failingUrl, getErrorMessage(desc));
        }
    }

    /**
     * To notify the host application that an HTTP error has been received from the server while loading a resource.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        Logger.log("======  onReceivedHttpError: %s", errorResponse);
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        new AlertDialog.Builder(context)
                .setTitle(ResUtils.string("m4399_webview_ssl_error_title"))
                .setMessage(ResUtils.string("m4399_webview_ssl_error_message"))
                .setPositiveButton(ResUtils.string("m4399_action_goon"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed(); // 忽略证书的错误继续Load页面内容
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(ResUtils.string("m4399_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel(); // 取消加载
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.log("******  shouldOverrideUrlLoading: %s", url);

        // Short-circuit order matters: SMS links and ".apk" URLs are taken over before
        // interceptors see them, and only when none claims the URL does the default decide.
        return handleSms(url)
                || handleApkDownload(view, url)
                || handleInterceptors(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Uses the SDK level from SdkInfo; below Lollipop the request form gets only the default.
        if (SdkInfo.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            Logger.log("++++++  shouldOverrideUrlLoading: %s", url);

            return handleSms(url)
                    || handleApkDownload(view, url)
                    || handleInterceptors(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    private boolean handleInterceptors(WebView view, String url) {
        if (interceptors != null && interceptors.length > 0) {
            if (interceptHandled) return false;

            for (UrlInterceptor interceptor : interceptors) {
                if (interceptor != null && interceptor.matches(url)) {
                    // stop load
                    view.stopLoading();

                    // stop timeout task
                    if (timeoutTask != null) {
                        // The timeout is cancelled and dropped so it cannot report the stopped
                        // load.
                        timeoutTask.cancel();
                        timeoutTask = null;
                    }

                    // intercept
                    interceptHandled = interceptor.intercept(view, url);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * clear references held by this client
     */
    void release() {
        interceptors = null;

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        webView = null;
        context = null;
    }

    /**
     * set interceptors and clear loading interceptor state
     */
    void setInterceptors(UrlInterceptor... interceptors) {
        this.interceptors = interceptors;
        this.interceptHandled = false;
    }

    private boolean handleApkDownload(WebView view, String url) {
        if (url.endsWith(".apk")) {
            view.stopLoading();
            // Reads the wrapper's downloader, falling back to a fresh ApkDownloader.
            if (webView.downloader != null) {
                webView.downloader.download(url);
            } else {
                new ApkDownloader().download(url);
            }
            return true;
        }

        return false;
    }

    private boolean handleSms(String url) {
        // Example: "sms:12345" splits into "sms" and "12345", giving smsto:12345; only the part
        // after the first colon is used, and a URL with no colon is left alone.
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            String number = url.split(":")[1];
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("smsto:" + number));
            Toaster2.startActivity(intent);
            return true;
        }

        return false;
    }

    private String getErrorMessage(String errorDesc) {
        // network unreachable
        if (!ActivityUtils.isNetworkAvailable()) {
            // No connection wins over the description text; errorDesc must be non-null when a
            // connection exists, since it is upper-cased directly.
            return ResUtils.getString(ResUtils.string("m4399_network_error_no_connection"));
        }

        // network turn off
        errorDesc = errorDesc.toUpperCase();
        if (errorDesc.contains("INTERNET_DISCONNECTED")) {
            return ResUtils.getString(ResUtils.string("m4399_network_error_no_connection"));
        }
        if (errorDesc.contains("TIMED_OUT")) {
            return ResUtils.getString(ResUtils.string("m4399_network_error_timeout"));
        }

        // other error
        return ResUtils.getString(ResUtils.string("m4399_network_error_normal"));
    }

    private class LoadTimeoutTask implements Runnable {
        /**
         * Posts on the main looper, so run executes on the UI thread, and cancel can remove every
         * message from this private handler without touching others.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private String url;

        @Override
        public void run() {
            // Reports only when the page neither finished (url emptied) nor was followed by
            // another start (lastUrl changed), and only if a callback is set.
            if (!TextUtils.isEmpty(url) && url.equals(lastUrl)) {
                if (webView.errorCallback != null) {
                    webView.stopLoading();
                    webView.errorCallback.onError(url, ResUtils.getString(ResUtils.string("m4399_network_error_timeout")));
                }
            }
        }

        void cancel() {
            url = "";
            handler.removeCallbacksAndMessages(null);
        }

        void start(String url) {
            // Removing the earlier post first leaves at most one pending timeout, measured from
            // the latest start.
            handler.removeCallbacks(timeoutTask);
            timeoutTask.url = url;
            handler.postDelayed(timeoutTask, TIMEOUT_MILLIS);
        }
    }
}
