/*
 * Builds the recharge result page from the recharge manager's current status and channel order.
 * The return button, the finish button and the back key all run finishRecharge. It reports the
 * finish to the manager before it closes the activity.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * The result page of a recharge: success, processing or failure with its details and the order.
 * Leaving it reports the finished recharge to the host, then closes the pay screen.
 */
public class PayStatusFragment extends AbsFullScreenFragment {
    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_pay_status_fragment");
    }

    @Override
    protected void initViews() {
        // status is dereferenced below without a check, so the manager must hold a status when
        // this page opens.
        PayStatus status = RechargeManager.getInstance().getRechargeStatus();
        OrderInfo order = RechargeManager.getInstance().getChannelInfo();
        View.OnClickListener finish = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishRecharge();
            }
        };
        new NavigationBar(findView(ResUtils.getViewId("m4399_navigation_bar")))
                .setTitle(ResUtils.getStringId("m4399_pay_status_title")).setReturnListener(finish);

        // Code 0 gives "success"; -1 or 2 gives "processing"; 1, 3 or 5 gives "failed". The word
        // then picks both the icon drawable and the result text.
        String state = status.isSuccess() ? "success" : status.isResultPending() ? "processing" : "failed";
        ((ImageView) findView(ResUtils.getViewId("m4399_pay_status_icon")))
                .setImageResource(ResUtils.getDrawableId("m4399_pay_status_" + state));
        ((TextView) findView(ResUtils.getViewId("m4399_pay_status_result")))
                .setText(ResUtils.getStringId("m4399_pay_status_result_" + state));
        ((TextView) findView(ResUtils.getViewId("m4399_pay_status_details"))).setText(status.details);
        TextView tip = findView(ResUtils.getViewId("m4399_pay_status_tip"));
        tip.setText(status.tip);
        // A null or empty tip hides the view entirely, so it takes no space.
        tip.setVisibility(TextUtils.isEmpty(status.tip) ? View.GONE : View.VISIBLE);
        // Without an order, the commodity and money views keep their layout text.
        if (order != null) {
            ((TextView) findView(ResUtils.getViewId("m4399_pay_status_order_commodity"))).setText(order.getCommodity());
            ((TextView) findView(ResUtils.getViewId("m4399_pay_status_order_money"))).setText(
                    ResUtils.format(ResUtils.getStringId("m4399_pay_order_origin_money"), order.getPayable()));
        }
        findView(ResUtils.getViewId("m4399_pay_status_finish")).setOnClickListener(finish);
    }

    @Override
    public boolean onBackIntercepted() {
        finishRecharge();
        // Returning true consumes the back key, so only finishRecharge runs.
        return true;
    }

    // The host hears this result, so closing the screen no longer reports a cancel.
    private void finishRecharge() {
        // This runs before the activity check, so the finish is reported even when the fragment
        // has no activity.
        RechargeManager.getInstance().notifyRechargeFinished();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
