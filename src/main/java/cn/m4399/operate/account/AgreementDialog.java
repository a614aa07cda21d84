/*
 * Shows a dialog with the agreement title and text from an AgreementInfo and reports the user's
 * choice through a Callback<Void>. Views are bound in initData. The positive button yields
 * Response2.SUCCESS and the other button yields Response2.FAILURE, each after the dialog is
 * dismissed. Links tapped in either text view come back to this dialog as a Callback<String> and
 * are routed through JumpRouter.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.support.app.AbsDialog;

class AgreementDialog extends AbsDialog implements Callback<String> {
    private final AgreementInfo info;
    private final Callback<Void> callback;

    AgreementDialog(Activity ctx, AgreementInfo info, Callback<Void> callback) {
        super(ctx,
                new DialogParams()
                        .setLayoutRes(ResUtils.layoutId("m4399_ope_account_agreement_dialog"))
                        .setCancelable(false)
                        .setWidthRes(ResUtils.dimenId("m4399_dialog_width_medium")));
        // Outside touches do not close the dialog; together with the non-cancelable params, this
        // leaves the two buttons as the user's way to answer.
        setCanceledOnTouchOutside(false);
        // The owner activity is read back in onResult to route tapped links.
        setOwnerActivity(ctx);

        this.info = info;
        this.callback = callback;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.viewId("m4399_ope_id_atv_title"));
        AlignTextView atvContent =
                (AlignTextView) findViewById(ResUtils.viewId("m4399_ope_id_atv_content"));

        Button btnPositive =
                (Button) findViewById(ResUtils.viewId("m4399_ope_id_btn_positive"));
        Button btnNavigate =
                (Button) findViewById(ResUtils.viewId("m4399_ope_id_btn_navigate"));

        atvTitle.setLabel(info.content,
                ResUtils.getColor("m4399_ope_color_333333"), 4.5f, 16);
        atvContent.setLabel(info.tips,
                ResUtils.getColor("m4399_ope_color_666666"), 2f, 14);

        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);

        // A button whose name is null or empty is hidden; AgreementInfo leaves the name null when
        // the response has no such button object.
        bindButton(btnPositive, info.okName);
        bindButton(btnNavigate, info.cancelName);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the next step (login or
                // user switch) starts with the dialog already gone.
                dismiss();
                callback.onResult(Response2.SUCCESS);
            }
        });

        btnNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onResult(Response2.FAILURE);
            }
        });
    }

    private void bindButton(Button btn, String name) {
        if (TextUtils.isEmpty(name)) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setText(name);
        }
    }

    /**
     * Called when a link in the title or content is tapped; the link data is routed from the owner
     * activity, and the dialog stays open.
     */
    @Override
    public void onResult(Response2<String> result) {
        JumpRouter.route(getOwnerActivity(), this, result.getData());
    }
}
