/*
 * Builds the common body of a dialog that can show up to two action buttons under a title, reading
 * everything from the DialogParams passed to the constructor. initViews sets the title and
 * inflates a view stub for each button only when that button has text. It binds each button's
 * listener through bindButton, then inflates a vertical divider when there are two buttons or
 * applies a single-button style when there is one, and finally applies the window width.
 * Subclasses supply the layout, and every stub and view id looked up here must exist in it.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

/**
 * Dialog with optional negative and positive action buttons.
 */
public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(@NonNull Activity activity, DialogParams params) {
        super(activity, params);
    }

    private boolean hasContent(CharSequence message, int messageRes) {
        return !TextUtils.isEmpty(message) || messageRes > 0;
    }

    @Override
    protected void initViews() {
        // When both title and titleRes are set, the resource is applied second and is the one
        // shown.
        final CharSequence title = params.title;
        if (title != null) setTitle(title);
        final int titleRes = params.titleRes;
        if (titleRes > 0) setTitle(titleRes);

        // Show the title view if a non-empty title string or a resource is set.
        boolean goneTitleVisibility = TextUtils.isEmpty(params.title) && params.titleRes <= 0;
        View tvTitle = findViewById(ResUtils.id("m4399_id_tv_dialog_title"));
        if (tvTitle != null) tvTitle.setVisibility(goneTitleVisibility ? View.GONE : View.VISIBLE);

        // The negative button appears when params.message is non-empty or params.positiveTextRes
        // is above zero. Its text is the message when present, otherwise that resource, and a
        // click passes BUTTON_NEGATIVE to params.positiveListener.
        boolean hasNegative = hasContent(params.message, params.positiveTextRes);
        if (hasNegative) {
            inflateStub(ResUtils.id("m4399_id_stub_negative_container"));
            if (TextUtils.isEmpty(params.message)) {
                ActionDialog.this.setTextRes(
                        ResUtils.id("m4399_id_tv_negative"),
                        params.positiveTextRes
                );
            } else {
                ActionDialog.this.setTextOf(
                        ResUtils.id("m4399_id_tv_negative"),
                        params.message
                );
            }

            if (this.params.positiveListener != null) {
                bindButton(ResUtils.id("m4399_id_tv_negative"),
                        DialogInterface.BUTTON_NEGATIVE, params.positiveListener
                );
            }
        }
        // Likewise, the positive button appears for a non-empty params.detailText or a positive
        // params.negativeTextRes, and a click passes BUTTON_POSITIVE to params.negativeListener.
        boolean hasPositive = hasContent(params.detailText, params.negativeTextRes);
        if (hasPositive) {
            inflateStub(ResUtils.id("m4399_id_stub_positive_container"));
            if (TextUtils.isEmpty(params.detailText)) {
                ActionDialog.this.setTextRes(
                        ResUtils.id("m4399_id_tv_positive"),
                        params.negativeTextRes
                );
            } else {
                ActionDialog.this.setTextOf(
                        ResUtils.id("m4399_id_tv_positive"),
                        params.detailText
                );
            }
            if (this.params.negativeListener != null) {
                bindButton(ResUtils.id("m4399_id_tv_positive"),
                        DialogInterface.BUTTON_POSITIVE, params.negativeListener
                );
            }
        }
        setViewGone(ResUtils.id("m4399_id_dialog_actions_container"),
                hasNegative || hasPositive);
        // With both buttons, a divider stub is inflated between them. With exactly one, that
        // button gets the single-button background: for example, setting only message gives one
        // negative button in the primary color and no divider.
        if (hasNegative && hasPositive) {
            inflateStub(ResUtils.id("m4399_id_stub_vertical_divider"));
        } else {
            if (hasNegative) {
                TextView tvNegative = (TextView) findViewById(ResUtils.id("m4399_id_tv_negative"));
                tvNegative.setTextColor(ResUtils.getColor(
                        ResUtils.color("m4399_color_primary"))
                );
                tvNegative.setBackgroundResource(
                        ResUtils.drawable("m4399_ope_support_dialog_btn_single_bg")
                );
            }
            if (hasPositive) {
                findViewById(ResUtils.id("m4399_id_tv_positive")).
                        setBackgroundResource(
                                ResUtils.drawable("m4399_ope_support_dialog_btn_single_bg")
                        );
            }
            // Remove the custom content if no buttons are added.
            if (!(hasNegative || hasPositive)) {
                View container = findViewById(ResUtils.id("m4399_id_ll_container"));
                if (container != null) container.setVisibility(View.GONE);
                View divider = findViewById(ResUtils.id("m4399_id_divider"));
                if (divider != null) divider.setVisibility(View.GONE);
            }
        }
        applyWindowWidth();
    }

    /**
     * Wraps the dialog listener in a view click listener that reports this dialog and the given
     * which code. If the id is not in the layout, nothing is bound.
     */
    protected void bindButton(int id, final int which,
                              final DialogInterface.OnClickListener listener) {
        View btn = findViewById(id);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }
}
