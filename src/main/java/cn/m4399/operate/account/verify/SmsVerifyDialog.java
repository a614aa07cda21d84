/*
 * Collects a phone number and SMS code, with a captcha dialog guarding the send step. Tapping send
 * checks for an 11-digit number and opens the captcha dialog. The startCountdown override swaps
 * the send button for a 60-second countdown. Tapping confirm checks the inputs again and hands
 * phone and code to PhoneValidatePresenter, whose callbacks drive a progress dialog and end with
 * the result. Dismissal stops the timer, closes the captcha dialog, detaches the watchers and
 * hides loading.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

class SmsVerifyDialog extends BaseVerifyDialog implements View.OnClickListener,
        SMSCaptchaDialog.Listener, PhoneValidatePresenter.View {
    /**
     * The timer runs COUNTDOWN_SECONDS * 1000 = 60,000 ms and ticks every 1,000 ms.
     */
    private static final int COUNTDOWN_SECONDS = 60;
    /**
     * The exact length the phone number must have; it is also the cap of the phone input's length
     * filter.
     */
    private static final int PHONE_LENGTH = 11;
    /**
     * Caps the code length through the input filter only; submitCode merely checks that the code
     * is non-empty.
     */
    private static final int CODE_LENGTH = 6;

    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private TextView countdownText;
    private Button confirmButton;

    private final ProgressDialog loadingDialog;
    /**
     * Created once in the constructor with deviceKey and reused. requestSmsCode shows it again for
     * each send.
     */
    private final SMSCaptchaDialog captchaDialog;

    private PhoneValidatePresenter presenter;

    /**
     * Built as a field initializer, but its callbacks use countdownText and sendCodeButton, which
     * are assigned in initData. It must therefore only be started after initData.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(COUNTDOWN_SECONDS * 1000,
            1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 59,400 ms left shows 59.
            long seconds = millisUntilFinished / 1000;
            String message = ResUtils.formatString(ResUtils.stringId("m4399_ope_verify_sms_down_timer_text"),
                    seconds);
            countdownText.setText(message);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Confirm is enabled only when the phone has exactly 11 characters and the code is non-empty.
     * Each watcher reads the other field, so the state is right whichever field changes last.
     */
    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            confirmButton.setEnabled(s.toString().length() == PHONE_LENGTH
                    && !codeInput.getText().toString().isEmpty());
        }
    };
    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            confirmButton.setEnabled(!s.toString().isEmpty()
                    && phoneInput.getText().toString().length() == PHONE_LENGTH);
        }
    };

    public SmsVerifyDialog(@NonNull Activity activity, String deviceKey,
                           Callback<VerifyResult> callback) {
        super(activity,
                new DialogParams().setLayoutRes(ResUtils.layoutId("m4399_ope_verify_sms_fragment")),
                callback);
        setOwnerActivity(activity);
        loadingDialog = new ProgressDialog(activity, ResUtils.stringId("m4399_ope_loading"));

        captchaDialog = new SMSCaptchaDialog(activity, deviceKey);
    }

    @Override
    protected void initData() {
        super.initData();
        phoneInput = findViewById(ResUtils.viewId("m4399_sms_verify_phone_number"));
        phoneInput.setImeActionLabel(
                ResUtils.getString(ResUtils.stringId("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE);
        codeInput = findViewById(ResUtils.viewId("m4399_sms_verify_sms_code"));
        sendCodeButton = findViewById(ResUtils.viewId("m4399_sms_verify_code_btn"));
        confirmButton = findViewById(ResUtils.viewId("m4399_ope_sms_verify_confirm_btn"));
        countdownText = findViewById(ResUtils.viewId("m4399_sms_verify_down_timer_text"));

        presenter = new PhoneValidatePresenter(this);

        // The length filter stops input beyond 11 characters, and the number input type brings up
        // a numeric keyboard.
        InputFilter[] phoneFilters = {new InputFilter.LengthFilter(PHONE_LENGTH)};
        phoneInput.setFilters(phoneFilters);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);

        InputFilter[] codeFilters = {new InputFilter.LengthFilter(CODE_LENGTH)};
        codeInput.setFilters(codeFilters);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(
                ResUtils.getString(ResUtils.stringId("m4399_action_done")),
                EditorInfo.IME_ACTION_DONE);

        sendCodeButton.setOnClickListener(this);
        captchaDialog.setListener(this);
        confirmButton.setOnClickListener(this);

        // Cancelling the timer stops ticks after dismissal, and removing the watchers stops
        // further enable updates. The captcha dialog is closed together with this one.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countdownTimer.cancel();
                captchaDialog.dismiss();
                codeInput.removeTextChangedListener(codeWatcher);
                phoneInput.removeTextChangedListener(phoneWatcher);
                hideLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtils.viewId("m4399_sms_verify_code_btn")) {
            requestSmsCode();
        } else if (id == ResUtils.viewId("m4399_ope_sms_verify_confirm_btn")) {
            submitCode();
        }
    }

    private void requestSmsCode() {
        String phone = phoneInput.getText().toString();
        // Any length other than 11 is rejected with a toast before the captcha dialog opens, e.g.
        // a 10-digit entry never reaches it.
        if (phone.length() != PHONE_LENGTH) {
            Toaster2.show(ResUtils.stringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        captchaDialog.show();
        captchaDialog.setPhone(phone);
    }

    @Override
    public void onSmsCaptchaClosed() {
    }

    /**
     * The phone length is checked before the code, so a wrong phone is reported even when the code
     * is also empty.
     */
    private void submitCode() {
        String smsCode = codeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            Toaster2.show(ResUtils.stringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        if (smsCode.isEmpty()) {
            Toaster2.show(ResUtils.stringId("m4399_ope_verify_sms_code_err_text"));
            return;
        }
        presenter.verify(smsCode, phone);
    }

    @Override
    public void showLoading() {
        // Shows only when the dialog is not already showing, so repeated calls do not reshow it.
        if (!(loadingDialog == null || loadingDialog.isShowing())) {
            loadingDialog.show();
        }
    }

    @Override
    public void onVerifySuccess(VerifyResult result) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        Toaster2.show(ResUtils.stringId("m4399_ope_verify_success"));
        callback.onResult(new Response2<>(Response2.SUCCESS, result));
        // Dismissing triggers the dismiss listener, which also cancels the countdown and hides
        // loading.
        dismiss();
    }

    @Override
    public void onVerifyFailed(String message) {
        // A failure only toasts; the dialog stays open for another try, and PhoneValidatePresenter
        // hides loading after this call.
        Toaster2.show(message);
    }

    @Override
    public void startCountdown() {
        countdownText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.GONE);
        // Cancelling before starting makes a running countdown restart from the full 60 seconds.
        countdownTimer.cancel();
        countdownTimer.start();
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
