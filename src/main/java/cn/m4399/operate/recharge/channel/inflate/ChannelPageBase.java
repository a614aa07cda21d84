/*
 * Base class for channel pages. Subclasses implement bindPage and build it from these helpers: a
 * back bar, the user name, the order summary and click binding. The order, pay config, coupon list
 * and user are fetched from RechargeManager or ActivityStack on every call rather than cached, so
 * views bound later always read the current values.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelSelectListener;
import cn.m4399.operate.recharge.coupon.CouponList;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;

public abstract class ChannelPageBase {
    /**
     * Inflate the page of a channel
     */
    public abstract void bindPage(AbsActivity activity, View rootView, ChannelSelectListener listener);

    protected NavigationBar createBackBar(final AbsActivity activity, View rootView) {
        // The return arrow goes through the activity's own onBackPressed, so any back handling the
        // activity has still runs.
        return new NavigationBar(rootView).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    protected void bindUserName(View rootView) {
        TextView userName = (TextView) rootView.findViewById(ResUtils.id("tv_user_name"));
        userName.setText(getUser().name);
    }

    protected final OrderInfo getOrder() {
        // Fetched again on each call; subclasses re-bind views after changing the order, relying
        // on this.
        return RechargeManager.getInstance().getChannelInfo();
    }

    protected final UserInfo getUser() {
        return ActivityStack.getInstance().getUser();
    }

    /**
     * Bind the pay order information
     */
    protected void bindOrderInfo(View rootView) {
        OrderInfo orderInfo = getOrder();

        TextView tvPayableView = (TextView) rootView.findViewById(ResUtils.id("tv_payable_value"));
        tvPayableView.setText(String.valueOf(orderInfo.getPayable()));

        TextView tvOriginPrice = (TextView) rootView.findViewById(ResUtils.id("tv_origin_fee"));
        // The original price is shown only when the order has a coupon and the channel does not
        // hide it; in every other case the text is cleared.
        if (orderInfo.hasCoupon()) {
            // Show the struck-through original price
            if (!orderInfo.getChannel().hidesOriginPrice()) {
                // The money formatted here is the order's amount before the coupon, while
                // tv_payable_value shows getPayable().
                tvOriginPrice.setText(ResUtils.format(
                        ResUtils.string("m4399_pay_order_origin_money"),
                        orderInfo.getMoney()
                ));
                // setFlags replaces all paint flags with strike-through plus anti-aliasing; the
                // flags stay on the paint after later clears, but an empty text draws nothing.
                tvOriginPrice.getPaint().setFlags(
                        Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                // The text is emptied rather than the view hidden, so the view keeps its place in
                // the layout.
                tvOriginPrice.setText("");
            }
        } else {
            tvOriginPrice.setText("");
        }

        TextView tvCommodity = (TextView) rootView.findViewById(ResUtils.id("m4399_pay_status_order_commodity"));
        tvCommodity.setText(orderInfo.getCommodity());
    }

    protected final CouponList getCouponManager() {
        return RechargeManager.getInstance().getCouponList();
    }

    protected final void bindClick(View rootView, int id, View.OnClickListener listener) {
        View target = rootView.findViewById(id);
        // An id not present in rootView is skipped silently instead of failing.
        if (target != null) {
            target.setClickable(true);
            target.setFocusable(true);
            target.setOnClickListener(listener);
        }
    }

    protected final PayConfig getPayConfig() {
        return RechargeManager.getInstance().getPayConfig();
    }
}
