/*
 * Presents the manual identity-check dialog built from ManualAuthInfo. onCreate finds the views,
 * bindContent fills texts and visibility from info, and bindListeners wires the caller's close and
 * account listeners plus this class for the link, review and foreign views. Finally the window dim
 * is set from info. The close and account listeners must be set before the dialog is first shown,
 * because onCreate reads them at that moment. Every dismissal is deferred by 800 ms.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ForumTopicInfo;
import cn.m4399.operate.ManualAuthInfo;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A manual check dialog. Links open full-screen pages that receive the user credentials, and label
 * taps go through JumpRouter.
 */
class ManualAuthDialog extends CloseDialog
        implements View.OnClickListener, Callback<String> {
    /**
     * Page data read by onCreate and onClick for the dialog's whole lifetime.
     */
    private final ManualAuthInfo info;
    /**
     * Set by the caller; if it is still null at onCreate, the close image has no click action.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;
    private TouchListener touchListener;

    /**
     * Layout and width come from fixed resources. The owner activity is recorded so onClick and
     * onResult can start pages from it.
     */
    ManualAuthDialog(Activity act, final ManualAuthInfo info) {
        super(act, new AbsDialog.DialogParams()
                .setLayoutRes(ResUtils.layout("m4399_ope_auth_manual_check_dialog"))
                .setWidthRes(ResUtils.dimen("m4399_ope_aga_guest_auth_w")));
        setOwnerActivity(act);

        this.info = info;
    }

    ManualAuthDialog setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    ManualAuthDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    @Override
    public void dismiss() {
        // The Handler binds to the calling thread's Looper, so dismiss has to be called on a
        // thread that has one, normally the main thread.
        final Handler handler = new Handler();
        // The real dismiss runs 800 ms later. Until then the dialog stays on screen and dismiss
        // listeners have not fired, and each call posts its own delayed dismissal.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ManualAuthDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    public void onClick(View view) {
        // The review and foreign views open ForeignFragment full screen. Their url in info is a
        // format template filled, in order, with uid, access token and game key.
        if (view.getId() == ResUtils.id("m4399_ope_id_tv_review")) {
            ActivityStack stack = ActivityStack.getInstance();
            final UserInfo user = stack.getUser();
            HtmlFullScreenFragment54.builder()
                    .setFragment(ForeignFragment.class)
                    .setType(1)
                    .setUrl(String.format(info.review.url, user.uid, user.accessToken, stack.getConfig().game.key))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (view.getId() == ResUtils.id("m4399_ope_id_atv_foreign")) {
            ActivityStack stack = ActivityStack.getInstance();
            final UserInfo user = stack.getUser();
            HtmlFullScreenFragment54.builder()
                    .setFragment(ForeignFragment.class)
                    .setType(1)
                    .setUrl(String.format(info.foreign.url, user.uid, user.accessToken, stack.getConfig().game.key))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (view.getId() == ResUtils.id("m4399_ope_id_atv_link")) {
            ForumTopicInfo instructions = info.link;
            String url = instructions.url;
            // For feedback urls, the device token, uid and access token are appended as extra
            // query parameters joined with "&". Other urls, including null, are passed on
            // unchanged.
            if (null != url && url.contains("feedback.example/feedback/")) {
                url = instructions.url
                        + "&udid=" + ActivityStack.getInstance().getDeviceToken()
                        + "&uid=" + ActivityStack.getInstance().getUser().uid
                        + "&accessToken=" + ActivityStack.getInstance().getUser().accessToken;
            }

            // Link pages use UCFragment, unlike the review and foreign pages.
            HtmlFullScreenFragment54.builder()
                    .setFragment(UCFragment.class)
                    .setType(1)
                    .setUrl(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taps outside the window do not dismiss the check.
        setCanceledOnTouchOutside(false);

        ImageView imgClose = (ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        final LinearLayout llAccount = (LinearLayout) findViewById(ResUtils.id("m4399_ope_id_ll_account"));
        TextView txtAccount = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_account"));
        AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView atvWarnTip = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_warn_tip"));
        AlignTextView atvTip = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_tip"));
        AlignTextView atvForeign = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_foreign"));
        final AlignTextView atvLink = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_link"));
        final TextView tvReview = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_review"));
        AlignTextView atvDestroyTips = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_destroy"));

        bindContent(imgClose, llAccount, txtAccount, atvTitle, atvWarnTip, atvTip,
                tvReview, atvForeign, atvLink, atvDestroyTips);

        bindListeners(imgClose, llAccount, atvTitle, atvWarnTip, atvTip,
                tvReview, atvLink, atvForeign, atvDestroyTips);

        // The dim amount from info is written into this window's attributes after content and
        // listeners are bound.
        setDimAmount(info.dimAmount);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only touch-down is reported, once per gesture, and the event still goes to default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && null != touchListener) {
            touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    private void bindContent(ImageView imgClose,
                             LinearLayout llAccount, TextView txtAccount,
                             AlignTextView atvTitle, AlignTextView atvWarnTip, AlignTextView atvTip,
                             TextView tvReview,
                             AlignTextView atvForeign, AlignTextView atvLink,
                             AlignTextView atvDestroyTips) {
        // Close button
        imgClose.setVisibility(TextUtils.isEmpty(info.closeButton.func) ? View.GONE : View.VISIBLE);

        // Account
        PageConfig.SwitchButton account = info.account;
        // INVISIBLE rather than GONE keeps the account row's space, so the layout does not shift
        // when it is hidden.
        llAccount.setVisibility(account.visible ? View.VISIBLE : View.INVISIBLE);
        txtAccount.setText(account.name);

        atvTitle.setLabel(info.title, ResUtils.color("m4399_ope_color_333333"), 3.0f, 15);

        ImageView imgTip = (ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_warn_tip"));
        atvWarnTip.setLabel(info.warnTip, ResUtils.color("m4399_ope_color_ff5b45"), 2.0f, 12);
        // The warn icon shows only when warnIcon is 1. The warn row is hidden when neither the
        // icon nor the warn text ended up visible, which depends on the visibility setLabel left
        // on the text.
        imgTip.setVisibility(info.warnIcon == 1 ? View.VISIBLE : View.GONE);
        findViewById(ResUtils.id("m4399_ope_id_ll_warn_tip")).setVisibility(imgTip.getVisibility() == View.VISIBLE || atvWarnTip.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        atvTip.setLabel(info.tip, ResUtils.color("m4399_ope_color_bbbbbb"), 2.0f, 13);
        atvForeign.setLabel(info.foreign.text, ResUtils.color("m4399_ope_color_primary"), 2.0f, 13);
        atvLink.setLabel(info.link.text, ResUtils.color("m4399_ope_color_primary"), 2.0f, 13);

        // The divider appears only when both the foreign and link texts are visible; their row
        // appears when at least one is.
        findViewById(ResUtils.id("m4399_ope_id_view_line")).setVisibility(atvForeign.getVisibility() == View.VISIBLE && atvLink.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        findViewById(ResUtils.id("m4399_ope_id_ll_link")).setVisibility(atvForeign.getVisibility() == View.VISIBLE || atvLink.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // Review is a plain TextView, so it is hidden explicitly when its text is null or empty.
        setTextOrHide(tvReview, info.review.text);

        atvDestroyTips.setLabel(info.destroy.text, ResUtils.color("m4399_ope_color_bbbbbb"), 2.0f, 11);
    }

    /**
     * Null or empty text hides the view; otherwise the view is made visible and given the text.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * The change takes effect only once setAttributes writes the modified params back to the
     * window.
     */
    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = amount;
        window.setAttributes(params);
    }

    /**
     * Close and account get the caller's listeners as they are at onCreate time. Link, review and
     * foreign clicks go to onClick, and label taps in every text go to onResult.
     */
    private void bindListeners(ImageView imgClose,
                               LinearLayout llAccount,
                               AlignTextView atvTitle, AlignTextView atvWarnTip, AlignTextView atvTip,
                               TextView tvReview, AlignTextView atvLink, AlignTextView atvForeign,
                               AlignTextView atvDestroyTips) {
        imgClose.setOnClickListener(closeListener);
        llAccount.setOnClickListener(accountListener);
        atvLink.setOnClickListener(this);
        tvReview.setOnClickListener(this);
        atvForeign.setOnClickListener(this);

        atvTitle.setOnALabelClick(this);
        atvWarnTip.setOnALabelClick(this);
        atvTip.setOnALabelClick(this);
        atvLink.setOnALabelClick(this);
        atvForeign.setOnALabelClick(this);
        atvDestroyTips.setOnALabelClick(this);
    }

    /**
     * Optional; null turns off touch reports.
     */
    ManualAuthDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }

    @Override
    public void onResult(final Response2<String> resp) {
        // The tapped label's target is routed from the owner activity, with this dialog as host.
        JumpRouter.route(getOwnerActivity(), this, resp.getData());
    }
}
