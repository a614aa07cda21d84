/*
 * Shows an under-age tip dialog with title and content labels supplied by the caller, on a fixed
 * layout, with the buttons from the caller's DialogParams. Label taps are routed through
 * JumpRouter.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.support.app.AbsDialog;

class UnderAgeDialog extends CloseDialog implements Callback<String> {
    private final String title;
    private final String content;

    UnderAgeDialog(Activity act, AbsDialog.DialogParams params, String title, String content) {
        // The layout is set on the caller's params object before it is passed up, so the caller
        // need not supply one.
        super(act, params.setLayoutRes(ResUtils.layout("m4399_ope_aga_under_age_dialog")));
        setOwnerActivity(act);

        this.title = title;
        this.content = content;
    }

    @Override
    public void onResult(Response2<String> resp) {
        // The tapped label's target is routed from the owner activity set in the constructor.
        JumpRouter.route(getOwnerActivity(), this, resp.getData());
    }

    /**
     * Label taps in both texts route through onResult to JumpRouter, with this dialog as
     * the host.
     */
    @Override
    protected void initData() {
        AlignTextView txtTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView txtContent = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_content"));
        txtTitle.setLabel(title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        txtContent.setLabel(content, ResUtils.color("m4399_ope_color_666666"), 2.0f, 14);

        txtTitle.setOnALabelClick(this);
        txtContent.setOnALabelClick(this);
    }
}
