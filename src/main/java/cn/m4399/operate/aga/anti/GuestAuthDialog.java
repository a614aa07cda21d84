/*
 * Guest real-name dialog built from a PageConfig: it shows configured labels, name and ID fields,
 * two links and a commit button, and hides each part whose text is empty. Commit sends both fields
 * to RealNameChecker. On success it runs the optional auth callback and shows a toast, and on
 * failure it puts the message in the warning row. The close and account listeners and the auth
 * callback are read in onCreate, so they must be set before the dialog is first shown. Unhandled
 * touch-down events go to the shared TouchListener.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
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
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;
import cn.m4399.operate.aga.anti.view.IdCardSerialEditText;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

class GuestAuthDialog extends CloseDialog
        implements View.OnClickListener, Callback<String> {
    private final PageConfig entity;
    /**
     * Whether an auth callback was set when onCreate ran; it picks the pay variant of the account
     * button and gates the success call.
     */
    private boolean hasCallback;
    private TextView commitButton;
    private AlignTextView warnTip;
    private IdCardNameEditText nameEdit;
    private IdCardSerialEditText serialEdit;
    private View.OnClickListener closeListener;
    private View.OnClickListener accountClickListener;
    private ImageView warnIcon;
    private TouchListener touchListener;
    private Callback<Void> authCallback;

    GuestAuthDialog(Activity activity, PageConfig entity) {
        super(activity, new AbsDialog.DialogParams()
                .setLayoutRes(ResUtils.getLayout("m4399_ope_auth_dialog"))
                .setWidthRes(ResUtils.getDimen("m4399_ope_aga_guest_auth_w")));

        // The owner activity is set because the click handlers and onResult use getOwnerActivity
        // as their context.
        setOwnerActivity(activity);
        this.entity = entity;
    }

    @Override
    public void dismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GuestAuthDialog.super.dismiss();
            }
        }, 800);

    }

    @Override
    public void onClick(View v) {
        // On success the auth callback runs only if one was set at creation, and the message is
        // always toasted. A failure with an empty message changes nothing. One with text is shown
        // in red in the warning row, which becomes visible if the icon or the tip is visible.
        if (v.getId() == ResUtils.getId("m4399_ope_id_tv_commit")) {
            RealNameChecker.verifyRealName(getOwnerActivity(),
                    nameEdit.getText().toString(),
                    serialEdit.getText().toString(),
                    this, null, new Callback<RealNameChecker.IdInfo>() {
                        @Override
                        public void onResult(Response2<RealNameChecker.IdInfo> w) {
                            if (w.isSuccess()) {
                                if (hasCallback) {
                                    authCallback.onResult(Response2.OK);
                                }
                                Toaster2.show(w.getMessage());
                            } else if (!TextUtils.isEmpty(w.getMessage())) {
                                warnTip.setLabel(w.getMessage(),
                                        ResUtils.getColor("m4399_ope_color_ff5b45"),
                                        2f, 12);
                                findViewById(ResUtils.getId("m4399_ope_id_ll_warn_tip"))
                                        .setVisibility(warnIcon.getVisibility() == View.VISIBLE
                                                || warnTip.getVisibility() == View.VISIBLE
                                                ? View.VISIBLE : View.GONE);
                            }
                        }
                    });
        } else if (v.getId() == ResUtils.getId("m4399_ope_id_atv_foreign")) {
            // autLink.url is a format string filled with uid, access token and app id in that
            // order. It needs a current user, and more than three format specifiers throw
            // MissingFormatArgumentException.
            ActivityStack stack = ActivityStack.getInstance();
            UserInfo user = stack.getUser();
            HtmlFullScreenFragment54.builder().fragment(ForeignFragment.class)
                    .mode(1)
                    .url(String.format(entity.autLink.url, user.uid, user.accessToken, stack.getConfig().appInfo.appId))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResUtils.getId("m4399_ope_id_atv_link")) {
            ForumTopicInfo communityLink = entity.link;
            String feedback = communityLink.url;

            // Only URLs containing the feedback path get the device token, uid and access token
            // appended. They are joined with "&", so such a URL must already carry a query string.
            if (feedback != null && feedback.contains("my.vendor.example/feedback/")) {
                // Append udid, uid and access token to feedback links.
                feedback += "&udid=" + ActivityStack.getInstance().getDeviceToken() + "&uid="
                        + ActivityStack.getInstance().getUser().uid + "&accessToken=" + ActivityStack.getInstance().getUser().accessToken;
            } else {
                feedback = communityLink.url;
            }

            HtmlFullScreenFragment54.builder().fragment(UCFragment.class).mode(1)
                    .url(feedback)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the dialog does not cancel it.
        setCanceledOnTouchOutside(false);

        // Fixed here, so an auth callback set after the first show is never used.
        hasCallback = authCallback != null;

        ImageView closeButton = (ImageView) findViewById(ResUtils.getId("m4399_ope_id_iv_close"));
        LinearLayout accountLinear = (LinearLayout) findViewById(ResUtils.getId("m4399_ope_id_ll_account"));
        TextView accountText = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_account"));
        AlignTextView title = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_title"));
        warnTip = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_warn_tip"));
        TextView nameTipView = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_name"));
        TextView serialTipView = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_identify"));
        AlignTextView tipLabelView = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_tip"));
        AlignTextView foreignLinkView = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_foreign"));
        AlignTextView communityLinkView = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_link"));
        commitButton = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_commit"));
        nameEdit = (IdCardNameEditText) findViewById(ResUtils.getId("m4399_ope_id_edt_name"));
        serialEdit = (IdCardSerialEditText) findViewById(ResUtils.getId("m4399_ope_id_edt_identify"));
        AlignTextView footer = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_destroy"));

        // Views are filled before listeners are bound; bindViews also looks up warnIcon, which the
        // commit failure path reads.
        bindViews(closeButton, accountLinear, accountText, title, warnTip,
                nameTipView, serialTipView, tipLabelView, foreignLinkView,
                communityLinkView, footer);

        bindListeners(closeButton, accountLinear, title, warnTip, tipLabelView,
                communityLinkView, foreignLinkView, footer);

        // transparency becomes the window's dim amount: 0 leaves the screen behind undimmed and 1
        // makes it fully dark.
        setDimAmount(entity.transparency);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Dialog.onTouchEvent gets only touches that no view consumed. Just ACTION_DOWN is passed
        // to the listener, and every event still reaches the dialog's own handling afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.touchListener != null) {
                this.touchListener.onTouch(event);
            }
        }
        return super.onTouchEvent(event);
    }

    private void bindViews(ImageView closeButton, LinearLayout accountLinear, TextView accountText,
                           AlignTextView title, AlignTextView warnTip, TextView nameTipView,
                           TextView serialTipView, AlignTextView tipLabelView,
                           AlignTextView foreignLinkView, AlignTextView communityLinkView,
                           AlignTextView footer) {
        // The close button shows only when the close action has a non-empty func.
        closeButton.setVisibility(TextUtils.isEmpty(entity.closeButton.func) ? View.GONE : View.VISIBLE);

        // With an auth callback the pay variant of the switch button is used. When it is off,
        // INVISIBLE keeps its space in the layout.
        PageConfig.SwitchButton account = this.hasCallback
                ? entity.paySwitchAccountButton
                : entity.switchAccountButton;
        accountLinear.setVisibility(account.visible ? View.VISIBLE : View.INVISIBLE);
        accountText.setText(account.name);

        title.setLabel(entity.title,
                ResUtils.getColor("m4399_ope_color_333333"), 3f, 15);

        warnIcon = (ImageView) findViewById(ResUtils.getId("m4399_ope_id_iv_warn_tip"));
        warnTip.setLabel(entity.errTips, ResUtils.getColor("m4399_ope_color_ff5b45"), 2f, 12);
        // The icon shows only when errTipsIcon is exactly 1, and the warning row shows if the icon
        // or the tip is visible.
        warnIcon.setVisibility(entity.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        findViewById(ResUtils.getId("m4399_ope_id_ll_warn_tip"))
                .setVisibility(warnIcon.getVisibility() == View.VISIBLE
                        || warnTip.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

        setTextOrHide(nameTipView, entity.labelName);
        setTextOrHide(serialTipView, entity.labelIdcard);
        // Each edit field follows its label, so an empty label hides the field too.
        nameEdit.setVisibility(nameTipView.getVisibility());
        serialEdit.setVisibility(serialTipView.getVisibility());

        nameEdit.setHint(entity.namePlaceholder);
        serialEdit.setHint(entity.idcardPlaceholder);
        nameEdit.setConstraintLength(entity.nameLimit);
        serialEdit.setConstraintLength(entity.idcardLimit);

        tipLabelView.setLabel(entity.tips, ResUtils.getColor("m4399_ope_color_bbbbbb"), 2f, 13);
        foreignLinkView.setLabel(entity.autLink.text, ResUtils.getColor("m4399_ope_color_primary"), 2f, 13);
        communityLinkView.setLabel(entity.link.title, ResUtils.getColor("m4399_ope_color_primary"), 2f, 13);

        // The separator appears only when both links show, and the link row when at least one
        // does.
        findViewById(ResUtils.getId("m4399_ope_id_view_line"))
                .setVisibility(foreignLinkView.getVisibility() == View.VISIBLE &&
                        communityLinkView.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

        findViewById(ResUtils.getId("m4399_ope_id_ll_link"))
                .setVisibility(foreignLinkView.getVisibility() == View.VISIBLE ||
                        communityLinkView.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

        // With an empty button name the commit button is hidden and verification cannot start.
        setTextOrHide(commitButton, entity.buttons.name);

        footer.setLabel(entity.lawContent.content, ResUtils.getColor("m4399_ope_color_bbbbbb"), 2f, 11);
    }

    GuestAuthDialog setAccountClickListener(View.OnClickListener listener) {
        accountClickListener = listener;
        return this;
    }

    private void setTextOrHide(TextView tipView, String text) {
        if (TextUtils.isEmpty(text)) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(text);
        }
    }

    private void bindListeners(ImageView closeButton, LinearLayout accountLinear, AlignTextView title,
                               AlignTextView warnTip, AlignTextView tipLabelView,
                               AlignTextView communityLinkView, AlignTextView foreignLinkView,
                               AlignTextView footer) {
        // The listener fields are read now, so setters called after onCreate do not reach these
        // views.
        closeButton.setOnClickListener(closeListener);
        accountLinear.setOnClickListener(accountClickListener);

        // Commit is enabled only while both fields are non-empty. The watcher runs only on edits,
        // so the button's state before the first edit is not set here.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                commitButton.setEnabled(!TextUtils.isEmpty(nameEdit.getText())
                        && !TextUtils.isEmpty(serialEdit.getText()));
            }
        };
        nameEdit.addTextChangedListener(textWatcher);
        serialEdit.addTextChangedListener(textWatcher);

        // Whole-view clicks on the two links and the commit button go to onClick.
        communityLinkView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        foreignLinkView.setOnClickListener(this);

        // Link support.
        title.setOnALabelClick(this);
        warnTip.setOnALabelClick(this);
        tipLabelView.setOnALabelClick(this);
        communityLinkView.setOnALabelClick(this);
        foreignLinkView.setOnALabelClick(this);
        footer.setOnALabelClick(this);
    }

    private void setDimAmount(float dimAmount) {
        final Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        window.setAttributes(lp);
    }

    GuestAuthDialog setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    GuestAuthDialog setTouchListener(TouchListener listener) {
        this.touchListener = listener;
        return this;
    }

    /**
     * Must be called before the dialog is first shown; see hasCallback.
     */
    void setAuthCallback(Callback<Void> authCallback) {
        this.authCallback = authCallback;
    }

    /**
     * Routes whatever string value it receives through JumpRouter, using the owner activity as
     * context and passing this dialog along.
     */
    @Override
    public void onResult(Response2<String> w) {
        JumpRouter.route(getOwnerActivity(), this, w.getValue());
    }
}
