/*
 * Shows a dialog with a captcha image, a code input and cancel/confirm buttons, and acts as the
 * view for the SmsCaptchaPresenter it creates. Each show clears the input and loads an image for
 * key. Confirm passes the trimmed code, the phone and key to the presenter, which answers through
 * the View callbacks. A sent SMS starts the countdown, then dismisses the dialog; an invalid phone
 * dismisses it; a refused code clears the input and loads a new image. Every dismissal, whatever
 * its cause, reaches the listener through the dismiss listener; setPhone must be called before
 * confirm, or null is sent.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Image captcha asked before an SMS code is sent to the phone. A sent SMS starts the owner's
 * countdown and closes this dialog; a refused one loads a new image.
 */
class SMSCaptchaDialog extends AbsDialog implements SmsCaptchaPresenter.View {

    /**
     * startCountdown is called only after a sent SMS; onSmsCaptchaClosed is called on every
     * dismissal.
     */
    interface Listener {
        void onSmsCaptchaClosed();

        void startCountdown();
    }

    /**
     * The key whose device property goes with the captcha and SMS requests.
     */
    private final String key;
    private final SmsCaptchaPresenter presenter;
    private Listener listener;
    private String phone;

    private ImageView captchaView;
    private EditText codeInput;

    SMSCaptchaDialog(@NonNull Activity activity, String key) {
        super(activity, new DialogParams()
                .setLayoutRes(ResUtils.layoutId("m4399_ope_verify_sms_captcha_dialog"))
                .setWidthRes(ResUtils.dimenId("m4399_dialog_width_medium")));
        this.key = key;
        presenter = new SmsCaptchaPresenter(this);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Each showing starts with an empty input and a fresh image.
     */
    @Override
    public void show() {
        super.show();
        codeInput.setText("");
        // A new image is requested on every show rather than reusing the last one.
        presenter.loadCaptcha(key);
    }

    @Override
    protected void initViews() {
        applyWindowWidth();
        captchaView = (ImageView) findViewById(ResUtils.viewId("m4399_ope_id_iv_sms_captcha"));
        codeInput = (EditText) findViewById(ResUtils.viewId("m4399_ope_id_et_sms_captcha"));
    }

    @Override
    protected void initData() {
        captchaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image loads a new one.
                presenter.loadCaptcha(key);
            }
        });
        bindClick(ResUtils.viewId("m4399_ope_id_btn_sms_captcha_cancel"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        bindClick(ResUtils.viewId("m4399_ope_id_btn_sms_captcha_confirm"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String code = codeInput.getText().toString().trim();
                        // Because the code is trimmed, input made only of spaces counts as empty
                        // and only a hint toast appears.
                        if (code.isEmpty()) {
                            Toaster2.show(ResUtils.stringId("m4399_ope_verify_sms_captcha_hint"));
                            return;
                        }
                        presenter.sendSmsCode(code, phone, key);
                    }
                });
        // Catches the cancel button, onSmsSent and onPhoneInvalid alike, since each ends in
        // dismiss().
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onSmsCaptchaClosed();
                }
            }
        });
    }

    private void bindClick(int id, View.OnClickListener l) {
        // A layout without this view is skipped instead of failing.
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(l);
        }
    }

    @Override
    public void onCaptchaLoaded(Bitmap captchaBitmap) {
        captchaView.setImageBitmap(captchaBitmap);
    }

    @Override
    public void onCaptchaFailed(String message) {
        // The old image stays, and tapping it tries again.
        Toaster2.show(message);
    }

    @Override
    public void onSmsSent() {
        if (listener != null) {
            // The countdown starts before dismiss, so the listener gets startCountdown and then
            // onSmsCaptchaClosed.
            listener.startCountdown();
        }
        dismiss();
    }

    @Override
    public void onPhoneInvalid(String message) {
        Toaster2.show(message);
        dismiss();
    }

    @Override
    public void onSmsFailed(String message) {
        Toaster2.show(message);
        // The used image is replaced, so the next try needs the new code.
        codeInput.setText("");
        presenter.loadCaptcha(key);
    }
}
