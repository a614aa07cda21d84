/*
 * Hosts the web login page and completes the login from it. When the page goes to the OAuth
 * callback URL, that URL is intercepted and fetched as an OauthModel. If the response asks for
 * verification, a captcha dialog opens and the fetch is repeated with the captcha; a cancelled
 * verification reloads the page instead. Page scripts can also call a JavaScript bridge to start
 * login through the external game center app, which GameBoxOauth handles, or to query and download
 * its installer. Results from the page, including a back press past the first page, reach
 * LoginManager.onOauthResult as the fragment closes.
 */
package cn.m4399.operate.account;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.ApkDownloader;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.EventTracker;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.ErrorCallback;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.network.HttpRequest2;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    private static final String OAUTH_CALLBACK_URL = "https://m.api.example/openapi/oauth-callback.html";

    private String oauthAction;
    private GameBoxOauth oauthLauncher;
    private ProgressDialog progressDialog;

    /**
     * Loads the login URL with two interceptors. This is called again to reload the page after a
     * cancelled verification.
     */
    private void initWebView() {
        webView.load(url, new ErrorCallback() {
            @Override
            public void onError(String errorUrl, String description) {
                // The host's page error is shown first; then the failing URL, user agent and
                // description are reported.
                LoginWebFragment.super.onPageError(errorUrl, description);

                new EventTracker()
                        .setAction("login.web.load_url")
                        .putUrl(errorUrl)
                        .putBlankValue(webView.getUserAgent())
                        .putErrorResponse(description)
                        .report();
            }
        }, new UrlInterceptor[]{
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        return url.startsWith(OAUTH_CALLBACK_URL);
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // The callback URL is consumed here (true) and fetched as an HTTP request
                        // to obtain the OAuth result.
                        requestLogin(url);

                        return true;
                    }
                },
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        return url.contains("sdk_54kf");
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // URLs containing sdk_54kf open in a separate full-screen fragment. This
                        // interceptor returns false, unlike the callback interceptor.
                        HtmlFullScreenFragment54.newBuilder().setUrl(url).start(getActivity(), OperateActivity.class);

                        return false;
                    }
                }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // When goBack cannot step back, the fragment closes and the login is reported as cancelled
        // with code 18. In every case the back press is consumed by returning true.
        if (!webView.goBack(url)) {
            close();

            LoginManager.getInstance().onOauthResult(
                    new Response2<OauthModel>(18,
                            false, ResUtils.stringId("m4399_ope_account_login_user_cancelled")));
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // GameBoxOauth ignores request codes other than its own, so results meant for other
        // requests pass through without effect.
        oauthLauncher.handleActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge is registered before initWebView loads the page, so page scripts can reach
        // javaWechatLoginSupport from the first load.
        webView.registerJavascriptInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());
        initWebView();

        DeviceUtils.adjustActivityWindow(getActivity());
    }

    @Override
    protected boolean parseArguments() {
        // Falls back to the default game center OAuth action when the arguments carry none. The
        // GameBoxOauth created here serves both doOauthLogin and onActivityResult.
        oauthAction = getArguments().getString(GameBoxOauth.KEY_ACTION_OAUTH,
                "com.m4399.gamecenter.action.OAUTH");
        oauthLauncher = new GameBoxOauth();

        return super.parseArguments();
    }

    private void requestLogin(final String url) {
        // The progress dialog created here is the one that finishLogin, cancelLogin and the
        // verify-cancel branch dismiss. requestLoginWithCaptcha creates none of its own, so
        // requestLogin must run first.
        progressDialog = new ProgressDialog(getActivity(), ResUtils.stringId("m4399_ope_loading"));
        progressDialog.show();

        HttpRequest2.get()
                .setUrl(url)
                .executeAsync(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Response2<OauthModel> result) {
                        // A failed callback request is reported and closes the login; a successful
                        // one may still need verification.
                        if (!result.isSuccess()) {
                            finishLogin(url, result);
                        } else {
                            handleLoginResult(url, result);
                        }
                    }
                });
    }

    private void requestLoginWithCaptcha(final String url, VerifyResult verify) {
        // Repeats the same callback URL with a captcha query parameter. Its response goes back
        // through handleLoginResult, so verification may be asked for again.
        HttpRequest2.get().setUrl(url).addQueryParam("captcha", verify.getCaptcha())
                .executeAsync(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Response2<OauthModel> result) {
                        if (!result.isSuccess()) {
                            finishLogin(url, result);
                        } else {
                            handleLoginResult(url, result);
                        }
                    }
                });
    }

    private void handleLoginResult(final String url, Response2<OauthModel> result) {
        final OauthModel oauth = result.getData();
        if (oauth.needsVerify()) {
            // The web path passes an empty uid to the verify dialog, whereas GameBoxOauth passes
            // the uid returned by the app.
            new VerifyDialogFactory().show(getActivity(), oauth.verifyModel, "",
                    new Callback<VerifyResult>() {
                        @Override
                        public void onResult(Response2<VerifyResult> result) {
                            if (result.isSuccess()) {
                                requestLoginWithCaptcha(url, result.getData());
                            } else {
                                // A failure whose message equals the verification-cancelled string
                                // is treated as a cancel: the page reloads and the login stays
                                // open. Any other failure ends the login.
                                if (ResUtils.getString(
                                        ResUtils.stringId("m4399_ope_verify_cancelled"))
                                        .equals(result.getMessage())) {
                                    // Verification cancelled: reload the login page
                                    initWebView();

                                    progressDialog.dismiss();
                                } else {
                                    // Cancel login when verification failed
                                    cancelLogin(new Response2<OauthModel>(result));
                                }
                            }
                        }
                    });
        } else {
            // When no verification is needed, the successful result goes through cancelLogin,
            // which dismisses the progress dialog, closes the fragment and forwards the result;
            // quick login is then disabled.
            cancelLogin(result);

            LoginManager.getInstance().disableQuickLogin();
        }
    }

    /**
     * Used for failed requests. It dismisses the progress dialog, reports the URL, code and
     * message, passes the result on, and only then closes; cancelLogin closes first.
     */
    private void finishLogin(String url, Response2<OauthModel> result) {
        progressDialog.dismiss();

        new EventTracker()
                .setAction("login.web.calllback")
                .putUrl(url)
                .putStatusCode(result.getCode())
                .putErrorResponse(result.getMessage())
                .report();

        LoginManager.getInstance().onOauthResult(result);
        close();
    }

    private void cancelLogin(Response2<OauthModel> result) {
        progressDialog.dismiss();

        close();
        LoginManager.getInstance().onOauthResult(result);
    }

    @Keep
    public class WechatSupport {
        @JavascriptInterface
        public void doOauthLogin() {
            // Starts the external app for a result; its answer comes back through
            // onActivityResult.
            oauthLauncher.launchGameBox(LoginWebFragment.this, oauthAction);
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Returns ApkDownloader's download status for the given URL and the game center
            // package.
            return ApkDownloader.query(url, "com.m4399.gamecenter").getStatus();
        }

        /**
         * @see ActivityUtils#isGameCenterInstalled()
         */
        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return ActivityUtils.isGameCenterInstalled();
        }

        /**
         * @see ActivityUtils#isWeChatInstalled()
         */
        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return ActivityUtils.isWeChatInstalled();
        }

        /**
         * @see ApkDownloader
         */
        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            // JavaScript bridge calls run off the UI thread, so the download is posted to the UI
            // thread, and only while the activity is alive.
            if (ActivityUtils.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ApkDownloader().download(
                                ActivityStack.getInstance().getConfig().game.gameBoxUrl,
                                "com.m4399.gamecenter");
                    }
                });
            }
        }
    }

    /**
     * Decides what a download request does based on the current download status. Depending on the
     * status, it restarts the download, reports progress, installs the file, or, for status 0,
     * only logs.
     */
    private static class GameBoxDownloader extends ApkDownloader {
        @Override
        protected void handleDownloadState(DownloadTask state) {
            // Any status not listed, including paused, pending and failed, restarts the download
            // and shows a pending toast.
            int stat = query(state.getUrl(), "com.m4399.gamecenter").getStatus();
            switch (stat) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_FAILED:
                default:
                    state.start();

                    Toaster2.show(ResUtils.stringId("m4399_download_toast_pending"));
                    break;

                case DownloadManager.STATUS_RUNNING:
                    Toaster2.show(ResUtils.stringId("m4399_download_toast_running"));
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    // A successful status whose file no longer exists is treated like a pending
                    // one, and the download restarts.
                    if (new File(state.getFilePath()).exists()) {
                        // Installs the downloaded APK; if installApk returns false, a different
                        // toast is shown instead of the success toast.
                        if (AppUtils.installApk(state.getFilePath())) {
                            Toaster2.show(ResUtils.stringId("m4399_download_toast_success"));
                        } else {
                            Toaster2.show(ResUtils.stringId("m4399_download_toast_open_file"));
                        }
                    } else {
                        Toaster2.show(ResUtils.stringId("m4399_download_toast_pending"));
                        state.start();
                    }

                    break;

                // The game box is already installed
                case 0:
                    Logger.logErrorMessage("game box already download and use it");
                    break;
            }
        }

        @Override
        public void downloadGameBox(String url) {
            // Downloads from the given URL under the game center package name.
            super.download(url, "com.m4399.gamecenter");
        }
    }
}
