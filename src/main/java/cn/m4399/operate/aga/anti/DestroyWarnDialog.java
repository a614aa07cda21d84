/*
 * Shows a destroy-warning dialog whose title, destroy text and tip come from DestroyWarnInfo, each
 * rendered as an AlignTextView label. Label taps come back through onResult and are handed to
 * JumpRouter, with this dialog as host. Touch-down events that reach the dialog are also reported
 * to an optional TouchListener.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import cn.m4399.operate.Callback;
import cn.m4399.operate.DestroyWarnInfo;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.support.app.AbsDialog;

class DestroyWarnDialog extends CloseDialog implements Callback<String> {
    private final DestroyWarnInfo info;
    private TouchListener touchListener;

    DestroyWarnDialog(Activity act, DestroyWarnInfo info, AbsDialog.DialogParams params) {
        super(act, params);
        this.info = info;
        setCanceledOnTouchOutside(false);
        // The owner activity is set so that JumpRouter and getOwnerActivity have an
        // activity to start pages from.
        setOwnerActivity(act);
    }

    @Override
    public void onResult(Response2<String> resp) {
        // The response data is the tapped label's target; it is routed from the owner activity
        // recorded in the constructor.
        JumpRouter.route(getOwnerActivity(), this, resp.getData());
    }

    @Override
    protected void initData() {
        AlignTextView txtTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView txtDesc = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_destroy"));
        AlignTextView txtTip = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_tip"));

        // Each label gets its own color, spacing and size, so title, destroy text and tip keep a
        // visual order of emphasis.
        txtTitle.setLabel(info.title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        txtDesc.setLabel(info.destroyText, ResUtils.color("m4399_ope_color_ffa92d"), 4.0f, 14);
        txtTip.setLabel(info.tip, ResUtils.color("m4399_ope_color_bbbbbb"), 3.0f, 12);

        txtTitle.setOnALabelClick(this);
        txtDesc.setOnALabelClick(this);
        txtTip.setOnALabelClick(this);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN is forwarded, so each gesture is reported once. The event still goes to
        // default handling, which does not close the dialog because outside-touch cancel is off.
        if (event.getAction() == MotionEvent.ACTION_DOWN && null != touchListener) {
            touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns this so the call can be chained after construction; passing null stops touch
     * reports.
     */
    public DestroyWarnDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }
}
