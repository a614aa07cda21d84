/*
 * Drives the click captcha, where the user taps points on an image. The layout reports taps and
 * refresh requests, and a ClickCaptchaPresenter loads the image and checks the points. A rejected
 * answer shows the failed state and schedules a fresh captcha 800 ms later through a Handler. A
 * network error or an empty message only toasts and hides the spinner. Success passes the result
 * to the callback and closes the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

class ClickCaptchaDialog extends BaseVerifyDialog implements ClickVerifyLayout.Listener, ClickCaptchaPresenter.View {
    /**
     * Created at construction, so it posts to the looper of the constructing thread; it is used
     * only for the delayed reload.
     */
    private final Handler handler = new Handler();
    private final String captchaUrl;
    private ClickVerifyLayout clickLayout;
    private ClickCaptchaPresenter presenter;
    private boolean needRefresh = false;
    /**
     * The delayed reload after a rejected answer. It resets the layout and loads again without
     * calling showLoading first.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            clickLayout.resetCaptcha();
            presenter.loadCaptcha(captchaUrl);
        }
    };

    public ClickCaptchaDialog(@NonNull Activity activity, String url, Callback<VerifyResult> callback) {
        super(activity, new AbsDialog.DialogParams().setLayoutRes(ResUtils.layoutId("m4399_ope_verify_click_fragment")),
                callback);
        captchaUrl = url;
    }

    @Override
    protected void initData() {
        super.initData();
        clickLayout = findViewById(ResUtils.viewId("click_captcha_layout"));
        clickLayout.setListener(this);

        presenter = new ClickCaptchaPresenter(this);
        clickLayout.showLoading();
        clickLayout.resetCaptcha();
        presenter.loadCaptcha(captchaUrl);
    }

    @Override
    public void onPointsSubmitted(List<Pair<Integer, Integer>> indexes) {
        clickLayout.showLoading();
        presenter.verify(indexes);
    }

    @Override
    public void onRefresh(boolean manual) {
        clickLayout.showLoading();
        clickLayout.resetCaptcha();
        presenter.loadCaptcha(captchaUrl);
        // Unlike the slider dialog, every refresh here sets needRefresh, manual or not, so the
        // next successful load always calls notifyRefreshed.
        needRefresh = true;
    }

    @Override
    public void onVerifyFailed(String message) {
        // A non-empty message other than the network-error text means the server rejected the
        // points, which leads to the failed state and a reload. An empty message or the
        // network-error text is toasted and the spinner hidden, with no reload.
        if (!TextUtils.isEmpty(message) &&
                !message.equals(ResUtils.getString(ResUtils.stringId("m4399_ope_verify_network_err_text")))) {
            clickLayout.showVerifyFailed();
            // Removing the pending task first keeps at most one reload queued, so two quick
            // failures give a single reload 800 ms after the last one.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 800);
            return;
        }
        Toaster2.show(message);
        clickLayout.hideLoading();
    }

    @Override
    public void onVerifySuccess(VerifyResult result) {
        clickLayout.hideLoading();
        Toaster2.show(ResUtils.stringId("m4399_ope_verify_success"));
        callback.onResult(new Response2<>(Response2.SUCCESS, result));
        dismiss();
    }

    @Override
    public void onCaptchaLoaded(Bitmap captchaBitmap, String hint) {
        clickLayout.hideLoading();
        clickLayout.setCaptcha(captchaBitmap, hint);
        if (needRefresh) {
            needRefresh = false;
            clickLayout.notifyRefreshed();
        }
    }

    @Override
    public void onLoadFailed(String message) {
        clickLayout.hideLoading();
        clickLayout.showLoadFailed();
        Toaster2.show(message);
    }

}
