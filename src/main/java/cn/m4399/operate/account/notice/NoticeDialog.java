/*
 * Shows a notice as a dialog on the activity currently on top of ActivityStack, with a title and a
 * rich-text message. Link clicks in the message come back through onResult and are handed to
 * JumpRouter together with this dialog. Views are wired in initViews and filled in initData from
 * the strings given to the constructor.
 */
package cn.m4399.operate.account.notice;

import android.view.View;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.support.app.AbsDialog;

public class NoticeDialog extends AbsDialog implements Callback<String> {
    private final String title;
    private String message;

    public NoticeDialog(String noticeTitle, String noticeMessage) {
        super(
                ActivityStack.getInstance().getActivity(),
                new DialogParams()
                        .setWidthRes(ResUtils.dimen("m4399_dialog_width_medium"))
                        .setLayoutRes(ResUtils.layout("m4399_ope_notice_main_dialog"))
                        .setThemeRes(
                                ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        title = noticeTitle;
        message = noticeMessage;
    }

    @Override
    public void onResult(Response2<String> w) {
        // Each link click in the message arrives here because initData registers this dialog as
        // the message label's click listener.
        JumpRouter.route(ActivityStack.getInstance().getActivity(), this, w.getData());
    }

    @Override
    protected void initViews() {
        setClickListener(
                ResUtils.id("m4399_ope_id_base_dialog_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        applyWindowWidth();
    }

    @Override
    protected void initData() {
        AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        // When TextHelper.isAllNotEmpty rejects the title, the title view keeps what the layout
        // defines.
        if (TextHelper.isAllNotEmpty(title)) {
            atvTitle.setLabel(title, ResUtils.color("m4399_ope_color_333333"), 4, 16);
        }

        if (TextHelper.isAllNotEmpty(message)) {
            // Windows line breaks become <br/> tags before the message is rendered as rich text,
            // so "a\r\nb" becomes "a<br/>b".
            message = message.replace("\r\n", "<br/>");
            AlignTextView atvMessage =
                    (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_message"));
            // 处理内容中富文本
            atvMessage.setLabel(message, ResUtils.color("m4399_ope_color_666666"), 3, 14);
            atvMessage.setOnALabelClick(this);
        }
    }
}
