/*
 * Two constructors fill the same fields from different sources. The NoticeInfo one sets no title,
 * takes the server's button texts and dim amount, and cannot be cancelled. The AgaVerifyInfo one
 * takes a title, has one "verify now" button and a fixed dim of 0.6. initData places the texts in
 * four AlignTextViews, sends link clicks inside labels to onResult (which routes them with this
 * dialog through JumpRouter), gives the separate link view its own click listener, and sets the
 * window dim. onTouchEvent passes each ACTION_DOWN to an optional TouchListener before the default
 * handling.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.Callback;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.recharge.order.post.AgaVerifyInfo;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The anti-addiction notice: a title, a content and a tip (all may carry links), a community link
 * and up to two buttons, whose listeners receive this dialog.
 */
public class AgaDialog extends CloseDialog implements Callback<String> {
    private final String title;
    private final String content;
    private final String tips;
    private final String linkText;
    private final float dimAmount;
    private final View.OnClickListener linkListener;
    /**
     * Optional and set after construction; it only hears ACTION_DOWN events.
     */
    private TouchListener touchListener;

    public AgaDialog(Activity activity, NoticeInfo entity, View.OnClickListener communityClick,
                     DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        super(activity, new AbsDialog.DialogParams()
                .setLayoutRes(ResUtils.layout("m4399_ope_aga_dialog"))
                .setWidthRes(ResUtils.dimen("m4399_ope_aga_guest_auth_w"))
                .setCancelable(false)
                .setPositiveText(entity.getFirstButtonText(), positive)
                .setNegativeText(entity.getSecondButtonText(), negative));
        setOwnerActivity(activity);
        // Notices carry no title, so the title label gets null.
        this.title = null;
        this.content = entity.content;
        this.tips = entity.tips;
        // A notice with no link leaves the link label text null.
        this.linkText = entity.link == null ? null : entity.link.text;
        // The notice's transparency becomes the window dim amount in initData.
        this.dimAmount = entity.transparency;
        this.linkListener = communityClick;
    }

    /**
     * The dialog that stops an order until the payer's real name is verified: the server's title
     * and message, its link, and one button that starts the verification.
     */
    public AgaDialog(Activity activity, AgaVerifyInfo info, String msg, View.OnClickListener linkClick,
                     DialogInterface.OnClickListener positive) {
        // Unlike the notice constructor, this one does not call setCancelable(false).
        super(activity, new AbsDialog.DialogParams()
                .setLayoutRes(ResUtils.layout("m4399_ope_aga_dialog"))
                .setWidthRes(ResUtils.dimen("m4399_ope_aga_guest_auth_w"))
                .setPositiveText(ResUtils.getString(ResUtils.string("m4399_ope_aga_verify_now")), positive));
        setOwnerActivity(activity);
        this.title = info.title;
        this.content = msg;
        this.tips = null;
        this.linkText = info.linkText;
        // A fixed dim, since AgaVerifyInfo supplies none here.
        this.dimAmount = 0.6f;
        this.linkListener = linkClick;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public AgaDialog setTouchListener(TouchListener listener) {
        this.touchListener = listener;
        return this;
    }

    @Override
    protected void initData() {
        // Touches outside the window do not close the dialog.
        setCanceledOnTouchOutside(false);
        AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView atvContent = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_content"));
        AlignTextView atvTip = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_tip"));
        AlignTextView atvLink = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_link"));

        atvTitle.setLabel(title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        atvContent.setLabel(content, ResUtils.color("m4399_ope_color_666666"), 3.0f, 14);
        atvTip.setLabel(tips, ResUtils.color("m4399_ope_color_bbbbbb"), 2.0f, 12);
        atvLink.setLabel(linkText, ResUtils.color("m4399_ope_color_primary"), 2.0f, 13);
        // The link label uses a plain click listener; the other three labels report their inline
        // links to onResult.
        atvLink.setOnClickListener(linkListener);

        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        atvTip.setOnALabelClick(this);

        Window window = getWindow();
        // getWindow() can return null, in which case the dim is left as it is.
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = dimAmount;
            window.setAttributes(lp);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch(event);
        }
        // The listener is called first, and super's result is returned so normal touch handling
        // stays the same.
        return super.onTouchEvent(event);
    }

    /**
     * A link inside a label opens its page over this dialog.
     */
    @Override
    public void onResult(Response2<String> resp) {
        // Both constructors set the owner activity, so the route gets the activity along with the
        // link data.
        JumpRouter.route(getOwnerActivity(), this, resp.getData());
    }
}
