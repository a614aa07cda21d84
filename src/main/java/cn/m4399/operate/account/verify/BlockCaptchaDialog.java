/*
 * Drives the slider (block) captcha. A BlockVerifyLayout handles the UI and forwards user events
 * here, while a BlockCaptchaPresenter does the network work and reports back through its View
 * interface. Loading starts in initData. A slide end sends the offset for checking, and success
 * hands the result to the callback and closes the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;

class BlockCaptchaDialog extends BaseVerifyDialog implements BlockVerifyLayout.Listener,
        BlockCaptchaPresenter.View {
    private final String captchaUrl;
    private BlockVerifyLayout blockLayout;
    private BlockCaptchaPresenter presenter;
    /**
     * Set only by a manual refresh, so the layout is told it was refreshed once the next captcha
     * arrives. It is cleared when consumed.
     */
    private boolean needRefresh = false;

    public BlockCaptchaDialog(@NonNull Activity activity, String url,
                              Callback<VerifyResult> callback) {
        super(activity, new DialogParams().setLayoutRes(ResUtils.layoutId("m4399_ope_verify_block_fragment")),
                callback);
        captchaUrl = url;
    }

    @Override
    protected void initData() {
        super.initData();
        blockLayout = findViewById(ResUtils.viewId("block_captcha_layout"));
        blockLayout.setListener(this);

        presenter = new BlockCaptchaPresenter(this);
        blockLayout.showLoading();
        blockLayout.resetCaptcha();
        presenter.loadCaptcha(captchaUrl);
    }

    @Override
    public void onVerifyFailed(String message) {
        // A message equal to the network-error text hides the spinner, toasts it and shows the
        // failed state with false. Any other message shows the failed state with true and does not
        // hide the spinner here.
        if (message.equals(ResUtils.getString(ResUtils.stringId("m4399_ope_verify_network_err_text")))) {
            Toaster2.show(message);
            blockLayout.hideLoading();
            blockLayout.showVerifyFailed(false);
            return;
        }
        blockLayout.showVerifyFailed(true);
    }

    @Override
    public void onVerifySuccess(VerifyResult result) {
        blockLayout.hideLoading();
        Toaster2.show(ResUtils.stringId("m4399_ope_verify_success"));
        // The callback receives Response2.SUCCESS with the presenter's VerifyResult, and only then
        // is the dialog closed.
        callback.onResult(new Response2<>(Response2.SUCCESS, result));
        dismiss();
    }

    @Override
    public void onCaptchaLoaded(CaptchaInfo captchaInfo) {
        blockLayout.hideLoading();
        blockLayout.setCaptchaInfo(captchaInfo);
        if (needRefresh) {
            needRefresh = false;
            blockLayout.notifyRefreshed();
        }
    }

    @Override
    public void onLoadFailed(String message) {
        blockLayout.hideLoading();
        blockLayout.showLoadFailed();
        Toaster2.show(message);
    }

    @Override
    public void onRefresh(boolean manual) {
        blockLayout.showLoading();
        blockLayout.resetCaptcha();
        presenter.loadCaptcha(captchaUrl);
        // Automatic refreshes reload without the refreshed notification; only manual ones set
        // needRefresh.
        if (manual) {
            needRefresh = true;
        }
    }

    @Override
    public void onSlideEnd(int x) {
        blockLayout.showLoading();
        // Loading stays visible until the presenter reports success or failure.
        presenter.verify(x);
    }
}
