/*
 * Lists the coupons held by RechargeManager's coupon list in a cancelable dialog and reports the
 * user's choice through onCouponSelected. An item filter marks which coupons the order can use for
 * this amount and channel, and the coupon whose id matches checked starts checked. Clicking an
 * item reports its id, and the "unuse" button reports an empty id. The return button closes the
 * dialog without reporting anything. Each of these paths dismisses the dialog.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

/**
 * Lists the user's coupons with the chosen one checked; those the order can't use with its
 * channel or amount are shown disabled. Picking one, or none, closes the list.
 */
public abstract class CouponSelector extends AbsDialog {
    private final int amount;
    /**
     * Id of the coupon to show checked when the list opens.
     */
    private final String checked;

    public CouponSelector(Activity activity, int amount, String checked) {
        super(activity, new DialogParams()
                .setLayoutRes(ResUtils.layout("m4399_pay_coupon_select_dialog"))
                .setWidthRes(ResUtils.dimen("m4399_dialog_width_large"))
                .setCancelable(true));
        this.amount = amount;
        this.checked = checked;
    }

    /**
     * Receives the picked coupon's id, or an empty string when the user chose to use none.
     */
    public abstract void onCouponSelected(String couponId);

    @Override
    protected void initViews() {
        final List<Coupon> coupons = RechargeManager.getInstance().getCouponList().getCoupons();
        final OrderInfo order = RechargeManager.getInstance().getChannelInfo();
        ListView list = (ListView) findViewById(ResUtils.id("m4399_pay_coupon_list"));
        final CheckableListAdapter<Coupon> adapter = new CheckableListAdapter<>(list, coupons,
                CouponHolder.class, ResUtils.layout("m4399_pay_coupon_item"));
        adapter.setItemFilter(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                // A coupon passes only when the amount reaches its minimum and the order accepts
                // it for the channel chosen at the moment.
                return amount >= coupon.minRecharge && order.accepts(order.getChannelId(), coupon);
            }
        });
        adapter.checkFirstMatch(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                // Matched by id, so the check follows the coupon chosen before the dialog opened.
                return coupon.id.equals(checked);
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter was given, so the reported id is the
                // clicked row's coupon.
                onCouponSelected(coupons.get(position).id);
                dismiss();
            }
        });
        findViewById(ResUtils.id("m4399_pay_coupon_unuse")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty id is how the caller learns that no coupon is to be used.
                onCouponSelected("");
                dismiss();
            }
        });
        findViewById(ResUtils.id("m4399_nav_return")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here reports nothing, so the caller's current choice stays as it was.
                dismiss();
            }
        });
    }

    private static class CouponHolder extends ItemViewHolder<Coupon> {
        TextView quota;
        TextView name;
        TextView condition;

        @Override
        protected void findViews(View convertView) {
            quota = (TextView) convertView.findViewById(ResUtils.id("m4399_pay_coupon_quota"));
            name = (TextView) convertView.findViewById(ResUtils.id("m4399_pay_coupon_name"));
            condition = (TextView) convertView.findViewById(ResUtils.id("m4399_pay_coupon_condition"));
        }

        @Override
        protected void bindItem(int position, Coupon coupon) {
            quota.setText(String.valueOf(coupon.quota));
            name.setText(coupon.name);
            // expire is in seconds and DateFormat takes milliseconds, hence the multiplication by
            // 1000.
            condition.setText(ResUtils.format(ResUtils.string("m4399_pay_coupon_condition_fmt"), coupon.minRecharge,
                    DateFormat.format("yyyy-MM-dd", coupon.expire * 1000)));
        }
    }
}
