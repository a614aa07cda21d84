/*
 * A dialog with a fixed layout and a medium width whose prompt holds two tappable links, the
 * carrier's terms and the SDK agreement, plus cancel and confirm buttons. Subclasses decide what
 * each link opens and what agreeing does. Confirm closes the dialog and then calls onAgree. Cancel
 * only closes it, so the subclass gets no callback in that case.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Asks for the consent the unticked privacy box did not give: the carrier's terms and the
 * SDK's agreement are links; agreeing closes the dialog and goes on with the login.
 */
abstract class PrivacyDialog extends AbsDialog {

    PrivacyDialog(Activity activity) {
        super(activity, new DialogParams()
                .setLayoutRes(ResUtils.layoutId("ct_account_privacy_dialog"))
                .setWidthRes(ResUtils.dimenId("m4399_dialog_width_medium")));
    }

    abstract void onAgree();

    abstract void onOpen4399Protocol();

    abstract void onOpenUnicomProtocol();

    @Override
    protected void initViews() {
        applyWindowWidth();
    }

    @Override
    protected void initData() {
        // The two labels are read once and used both to fill the prompt and to name the links, so
        // the text of each link is part of the formatted prompt.
        String carrierTerms = ResUtils.getString(ResUtils.stringId("unicom_link_privacy_name"));
        String agreement = ResUtils.getString(ResUtils.stringId("m4399_ope_quick_auth_agreement"));
        TextView privacy = (TextView) findViewById(ResUtils.viewId("ct_account_dialog_privacy"));
        new SpanHelper(privacy).setLinkText(
                ResUtils.formatString(ResUtils.stringId("al_two_formatter_privacy_prompt"),
                        carrierTerms, agreement),
                SpanHelper.createLink(carrierTerms, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOpenUnicomProtocol();
                    }
                }),
                SpanHelper.createLink(agreement, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOpen4399Protocol();
                    }
                }));

        findViewById(ResUtils.viewId("ct_account_dialog_cancel")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only dismisses; neither onAgree nor any other abstract hook runs.
                        dismiss();
                    }
                });
        findViewById(ResUtils.viewId("ct_account_dialog_confirm")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before onAgree, so the login goes on with the
                        // dialog already closed.
                        dismiss();
                        onAgree();
                    }
                });
    }
}
