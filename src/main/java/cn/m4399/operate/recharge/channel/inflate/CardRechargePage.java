/*
 * Builds the card-recharge page: a back bar titled with the channel name, the order summary, the
 * user name, a confirm button, a grid of amounts and a coupon row. Every view reads from the
 * shared OrderInfo returned by getOrder(), so the page has no state of its own. Picking an amount
 * writes it into that order, re-picks the coupon for the channel, and then re-binds the coupon row
 * and the order summary so both show the updated order. The confirm button turns on only while
 * both the card serial field and the code field hold text.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.Currency;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelSelectListener;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class CardRechargePage extends ChannelPageBase {
    @Override
    public void bindPage(AbsActivity activity, View rootView, ChannelSelectListener listener) {
        // The title is the name of the channel currently stored on the order.
        createBackBar(activity, rootView)
                .setTitle(getOrder().getChannel().name);

        bindOrderInfo(rootView);
        bindUserName(rootView);
        bindConfirmButton(rootView);
        bindHandyMoneyGrid(rootView);
        bindCouponEntry(rootView);
    }

    protected final void bindConfirmButton(final View rootView) {
        final TextView confirm = ((TextView) rootView.findViewById(ResUtils.id("m4399_pay_tv_confirm")));
        // Starts disabled because the watcher runs only on text changes; with both fields empty at
        // bind time, nothing else would set the initial state.
        confirm.setEnabled(false);

        final EditText serialInput = (EditText) rootView.findViewById(ResUtils.id("m4399_pay_card_serial"));
        final EditText codeInput = (EditText) rootView.findViewById(ResUtils.id("m4399_pay_card_code"));

        // One watcher is shared by both fields, so an edit to either field re-checks both.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled only while both fields are filled; clearing one disables it again.
                confirm.setEnabled(TextHelper.isAllNotEmpty(serialInput.getText(), codeInput.getText()));
            }
        };

        serialInput.addTextChangedListener(watcher);
        codeInput.addTextChangedListener(watcher);
    }

    protected final void bindCouponEntry(final View rootView) {
        View couponEntry = rootView.findViewById(ResUtils.id("m4399_pay_coupon_entry"));
        TextView indicator = (TextView) couponEntry.findViewById(ResUtils.id("m4399_pay_coupon_indicator"));
        // Show the coupon's value in currency
        if (getOrder().hasCoupon()) {
            couponEntry.setVisibility(View.VISIBLE);
            Coupon coupon = getOrder().getCoupon();
            // The string receives the coupon quota, the quota converted by the currency rate, and
            // the currency name; for example, quota 5 with rate 10 gives 5, 50 and the name.
            Currency type = getPayConfig().currency;
            indicator.setText(ResUtils.format(
                    ResUtils.string("m4399_pay_coupon_equal_currency"), coupon.quota,
                    coupon.quota * type.rate, type.name));
        } else {
            // GONE rather than INVISIBLE, so the row takes no space when the order has no coupon.
            couponEntry.setVisibility(View.GONE);
        }
    }

    protected final void bindHandyMoneyGrid(final View rootView) {
        final Order order = getOrder().order;
        final List<Integer> items;

        // When supportExcess() is true, the grid offers the channel's preset amounts; otherwise
        // its only item is the order's own amount.
        if (order.supportExcess()) {
            items = getOrder().getChannel().handyMoneys();
        } else {
            items = new ArrayList<>();
            items.add(order.money());
        }

        GridView moneyGrid = ((ExpandedGridView) rootView
                .findViewById(ResUtils.id("m4399_pay_handy_money_grid")));
        final CheckableListAdapter<Integer> adapter = new CheckableListAdapter<>(moneyGrid, items,
                HandyMoneyHolder.class, ResUtils.layout("m4399_pay_handy_money_item"));
        // Turn smaller than order money ones to be invalid.
        adapter.setItemFilter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer input) {
                // For an order of 30, the amounts 10 and 20 fail this test and 30 and 50 pass.
                return input >= order.money();
            }
        });
        moneyGrid.setAdapter(adapter);
        moneyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items is the same list the adapter was built with, so the clicked position
                // indexes the amount that was shown.
                adapter.checkItem(position);
                // Update order related views
                OrderInfo order = getOrder();
                order.setMoney(items.get(position));
                String channelId = order.getChannelId();
                // The coupon is re-picked after the money is set and before the two re-binds, so
                // the coupon row and the payable value read the updated order.
                order.setCouponId(RechargeManager.getInstance().findBestCoupon(channelId));
                bindCouponEntry(rootView);
                bindOrderInfo(rootView);
            }
        });
        // Select ordering one
        adapter.checkFirstMatch(new Predicate<Integer>() {
            @Override
            public boolean test(Integer input) {
                // The first amount equal to the order's current money starts checked, so the grid
                // must be bound after the order's money is known.
                return getOrder().getMoney() == input;
            }
        });
    }

    @Override
    protected void bindOrderInfo(View rootView) {
        OrderInfo orderInfo = getOrder();

        TextView tvPayableView = (TextView) rootView.findViewById(ResUtils.id("tv_payable_value"));
        tvPayableView.setText(String.valueOf(orderInfo.getPayable()));

        TextView tvCommodity = (TextView) rootView.findViewById(ResUtils.id("m4399_pay_status_order_commodity"));
        tvCommodity.setText(orderInfo.getCommodity());
    }

    static class HandyMoneyHolder extends ItemViewHolder<Integer> {
        TextView label;

        @Override
        protected void findViews(View convertView) {
            label = ((TextView) convertView.findViewById(ResUtils.id("m4399_item_view_container")));
        }

        @Override
        protected void bindItem(int position, Integer input) {
            // The amount is followed by the unit string; for example, 50 becomes "50" plus the
            // yuan text.
            String money = input + ResUtils.getString(ResUtils.string("m4399_ope_yuan"));
            label.setText(money);
        }
    }
}
