/*
 * Shows the one-key login page for the masked phone number and reports the outcome through the
 * token callback held by WoLoginManager. onCreate reads the phone number and access code from the
 * launching intent and takes the UI config and callback from the manager returned by LoginSdk. It
 * then inflates the configured layout and wires its views. Pressing login, either with the privacy
 * box ticked or after agreeing in PrivacyDialog, shows a spinner and reports a result at once.
 * Whether the page closes after a result depends on the code and on which alternative views exist.
 */
package cn.m4399.operate.account.onekey.wo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Carrier;
import cn.m4399.operate.LoginSdk;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.app.AbsDialog;

public class WoLoginActivity extends FragmentActivity {
    /**
     * Intent extra keys written by WoLoginManager.startLoginActivity and read in readIntent.
     */
    static final String KEY_DESENSITISED_ACCESS_CODE =
            "WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE";
    static final String KEY_DESENSITISED_PHONE_NO = "WoLoginActivity.KEY_DESENSITISED_PHONE_NO";
    /**
     * Codes compared in onLoginResult; 80201 is also the code sent by onOtherLoginWay.
     */
    private static final long RESULT_SUCCESS = 0;
    private static final long CODE_OTHER_LOGIN_WAY = 80201;
    private String phoneNo;
    private String accessCode;
    private AuthUiConfig loginConfig;
    private Callback<String> resultCallback;

    private void onOtherLoginWay() {
        // Without a callback nothing is reported and the page stays open.
        if (resultCallback != null) {
            resultCallback.onResult(
                    new Response2<>(
                            80201,
                            false,
                            ResUtils.string("unicom_message_80201"))
            );
            finish();
        }
    }

    private void showLoading() {
        // The button is disabled while the spinner runs; onLoginResult shows the label again and
        // stops the spinner.
        findViewById(ResUtils.id("ct_account_login_btn")).setEnabled(false);
        findViewById(ResUtils.id("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loadingView = findViewById(ResUtils.id("ct_account_login_loading"));
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation(
                AnimationUtils.loadAnimation(
                        WoLoginActivity.this,
                        ResUtils.anim("ct_account_rotate_anim_iv")));
    }

    private void showPrivacyDialog() {
        // Agreeing in the dialog starts login just as a ticked checkbox would; both protocol links
        // open full-screen HTML pages.
        final PrivacyDialog dialog = new PrivacyDialog(WoLoginActivity.this) {
            @Override
            void onAgree() {
                startLogin();
            }

            @Override
            void onOpen4399Protocol() {
                showHtmlPrivacy(ResUtils.string("m4399_login_privacy_protocol_4399"));
            }

            @Override
            void onOpenUnicomProtocol() {
                showHtmlPrivacy(ResUtils.string("m4399_login_privacy_protocol_unicom"));
            }
        };
        dialog.show();
    }

    private boolean isOtherLoginWayVisible() {
        View v = findViewById(ResUtils.id("ct_account_other_login_way"));
        // A layout without this view counts as hidden, which lets a failed login close the page in
        // onLoginResult.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // Uses loginConfig, so finish must not run before readIntent has set it.
        overridePendingTransition(
                loginConfig.getFinishEnterAnim(),
                loginConfig.getFinishExitAnim()
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        // readIntent must come before setContentView because the layout resource comes from the
        // loginConfig it loads, and initViews needs that layout.
        readIntent();
        setContentView(loginConfig.getAuthLayoutRes());
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so the cancel code 80200 is reported before the page closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            notifyCancel();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(KEY_DESENSITISED_PHONE_NO);
            accessCode = intent.getStringExtra(KEY_DESENSITISED_ACCESS_CODE);
        }
        // A missing or empty phone extra is replaced by a default masked-number string.
        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = ResUtils.getString(ResUtils.string("ct_account_label_desensitise_phone_no_default"));
        }

        // The current login agent must be a WoLoginManager; its UI config and token callback are
        // read once here.
        WoLoginManager mgr = (WoLoginManager) LoginSdk.getInstance().getLoginAgent();
        loginConfig = mgr.getUiConfig();
        resultCallback = mgr.getTokenCallback();
    }

    private void initViews() {
        setClickListener(ResUtils.id("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();

                finish();
            }
        });

        setClickListener(ResUtils.id("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOtherLoginWay();
            }
        });

        // 设置图片
        ImageView logo = findViewById(ResUtils.id("ct_account_app_logo"));
        // Logo order: a non-zero config logo first, then a drawable already set by the layout,
        // then the detected carrier's logo.
        if (loginConfig.getLogoRes() != 0) {
            logo.setImageResource(loginConfig.getLogoRes());
        } else if (logo.getDrawable() == null) {
            logo.setImageResource(Carrier.detect().getLogoResId());
        }

        TextView phoneView = findViewById(ResUtils.id("ct_account_insensitive_phone"));
        phoneView.setText(phoneNo);

        TextView brand = findViewById(ResUtils.id("ct_account_brand_view"));
        brand.setText(ResUtils.getString(ResUtils.string("unicom_label_service_provider")));

        setClickListener(ResUtils.id("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox checkBox = findViewById(ResUtils.id("ct_auth_privacy_checkbox"));
                // Login starts only after privacy consent, given either by the ticked checkbox or
                // by the agree button of the dialog.
                if (checkBox.isChecked()) {
                    startLogin();
                    return;
                }

                showPrivacyDialog();
            }
        });

        TextView privacy = findViewById(ResUtils.id("ct_auth_privacy_text"));
        // The prompt is formatted with the privacy link name, and the same name is the link text,
        // so SpanHelper can find it inside the prompt.
        new SpanHelper(privacy).setLinkText(
                /* 隐私协议 */
                getString(
                        ResUtils.string("al_formatter_privacy_prompt"),
                        ResUtils.getString(ResUtils.string("unicom_link_privacy_name"))
                ),
                SpanHelper.createLink(
                        /* 隐私条款 */
                        ResUtils.getString(ResUtils.string("unicom_link_privacy_name")),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                /* 联通隐私协议 */
                                showHtmlPrivacy(ResUtils.string("m4399_login_privacy_protocol_unicom"));
                            }
                        }
                )
        );

        // Extra views from the UI config get the caller's click listeners; ids missing from this
        // layout are skipped.
        bindClickViews(loginConfig.getExtendedViews());
    }

    private void notifyCancel() {
        if (resultCallback != null) {
            // Cancel is reported with code 80200 and no data; with no callback it is silent.
            resultCallback.onResult(new Response2<>(
                    80200,
                    false,
                    ResUtils.string("unicom_message_80200")));
        }
    }

    private void bindClickViews(AuthUiConfig.ExtendedView... views) {
        if (views != null && views.length > 0) {
            for (AuthUiConfig.ExtendedView view : views) {
                View target = findViewById(view.viewId);
                if (target != null) {
                    target.setOnClickListener(view.clickListener);
                }
            }
        }
    }

    private void showHtmlPrivacy(int resId) {
        HtmlFullScreenDialog dialog = new HtmlFullScreenDialog(
                WoLoginActivity.this,
                ResUtils.getString(resId),
                new AbsDialog.DialogParams().setTitleRes(
                        ResUtils.string("ct_account_title_privacy_activity")
                )
        );
        dialog.show();
    }

    private void startLogin() {
        showLoading();

        // The result is reported at once with Response2.SUCCESS, so the spinner started by
        // showLoading is cleared within the same call.
        onLoginResult(Response2.SUCCESS);
    }

    private void onLoginResult(Response2<Void> w) {
        findViewById(ResUtils.id("ct_account_login_btn")).setClickable(true);
        findViewById(ResUtils.id("ct_account_login_text")).setVisibility(View.VISIBLE);

        // Close the login indicator.
        final ImageView loadingView = findViewById(ResUtils.id("ct_account_login_loading"));
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);

        long resultCode = w.getCode();

        // With no callback a toast is shown instead. Otherwise a code equal to RESULT_SUCCESS
        // sends the intent's access code as data, and any other code sends the message with empty
        // data.
        if (resultCallback == null) {
            Toast.makeText(
                    this,
                    ResUtils.string("m4399_login_error_no_login_listener"),
                    Toast.LENGTH_SHORT).show();
        } else if (resultCode == RESULT_SUCCESS) {
            resultCallback.onResult(new Response2<>(
                    w.getCode(),
                    true,
                    "success",
                    accessCode));
        } else {
            resultCallback.onResult(new Response2<>(
                    w.getCode(),
                    false,
                    w.getMessage(),
                    ""));
        }

        // Success, 80201 and 80200 close the page. Other failures close it only when there are no
        // extended views and no visible other-login-way view; otherwise the page stays open so
        // those choices remain usable.
        if (resultCode == RESULT_SUCCESS) {
            finish();
        } else if (resultCode == CODE_OTHER_LOGIN_WAY
                || resultCode == 80200
                || (!loginConfig.hasExtendedViews() && !isOtherLoginWayVisible())) {
            finish();
        }
    }

    private void setClickListener(int id, View.OnClickListener listener) {
        // The view must exist in the layout. It is made clickable and focusable so the listener
        // also fires for views that are not clickable by default.
        final View target = findViewById(id);
        target.setClickable(true);
        target.setFocusable(true);
        target.setOnClickListener(listener);
    }
}
