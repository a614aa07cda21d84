/*
 * Shows a waiting screen while an InquiryPoller polls the order's inquiry URL, then hands the
 * result to the pay status screen. isValid creates the poller only when the selected channel has
 * an inquiry rule and the pay status carries an inquiry URL. initViews depends on that poller and
 * starts it. The poller reports back through onResult, which writes into the shared PayStatus and
 * moves on to PayStatusFragment.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.component.progress.CircleProgressStyler;

/**
 * Polling the recharge status.
 */
public class InquiryFragment extends AbsFullScreenFragment implements Callback<Void> {
    /**
     * Tip refresh period, matching the one-second check delay the poller uses between polls.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    private InquiryPoller poller;

    private PayStatus getPayStatus() {
        return RechargeManager.getInstance().getRechargeStatus();
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_pay_order_inquiry_fragment");
    }

    @Override
    protected boolean isValid() {
        PayChannel selection = RechargeManager.getInstance().getChannelInfo().getChannel();
        // The inquiry rules.
        InquiryRule rule = InquiryRules.forCode(selection.id);
        String inquiry = getPayStatus().getInquiryUrl();

        // A channel id missing from the rule table, or an empty URL, leaves poller null and
        // isValid false. inquiryDuration is used as the poll count, so 30 means at most 30 polls
        // about a second apart.
        if (rule != null && !TextUtils.isEmpty(inquiry)) {
            // Init the poller.
            poller = new InquiryPoller(selection.inquiryDuration, inquiry, rule, this);
        }
        return poller != null;
    }

    @Override
    protected void initViews() {
        // Hide the return button
        ((ImageView) findView(ResUtils.getViewId("m4399_nav_return"))).setVisibility(View.INVISIBLE);

        // Set the progress color.
        ImageView progress = (ImageView) findView(ResUtils.getViewId("m4399_progress_circle"));
        CircleProgressStyler.apply(progress, ResUtils.getColor(ResUtils.getColorId("m4399_color_progress")), 0);

        // Update the tip every second.
        TextView tips = (TextView) findView(ResUtils.getViewId("m4399_pay_inquiry_tips"));
        // The first run is posted after schedulePoll below has already decremented the counter, so
        // with 5 polls the first tip shows 4. The runnable then reposts itself every interval.
        tips.postDelayed(new Runnable() {
            @Override
            public void run() {
                tips.setText(ResUtils.format(ResUtils.getStringId("m4399_pay_inquiry_tips_fmt"),
                        poller.getRemainingPolls()));
                tips.postDelayed(this, POLL_INTERVAL_MS);
            }
        }, 0);

        // Starts an inquiry!
        poller.schedulePoll();
    }

    @Override
    public void onResult(Response2<Void> result) {
        // Copies the rule's code and message, for example 0 with success details or 3 with the
        // server's error text, before the status screen reads them.
        getPayStatus().applyCode(result.getCode()).setDetails(result.getMessage());
        startFragment(new PayStatusFragment(), false);
    }

    /**
     * Returning true swallows back presses during polling, alongside the return button hidden in
     * initViews.
     */
    @Override
    public boolean onBackIntercepted() {
        // Intercept the back pressed event.

        return true;
    }
}
