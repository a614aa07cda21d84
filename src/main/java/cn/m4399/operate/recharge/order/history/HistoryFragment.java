/*
 * Shows a full-screen list of the recharge orders held in the recharge manager's history cache,
 * with a navigation bar whose return button goes back. initViews reads the cache once and hands
 * its rows to a checkable list adapter built with OrderHolder and the item layout. Each
 * OrderHolder shows one order's commodity, payable amount, creation time and pay state.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.Arrays;
import java.util.List;

/**
 * The user's orders kept in the order history, newest first, with their pay state.
 */
public class HistoryFragment extends AbsFullScreenFragment {
    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_pay_history_fragment");
    }

    @Override
    protected void initViews() {
        new NavigationBar(findView(ResUtils.getViewId("m4399_navigation_bar")))
                .setTitle(ResUtils.getStringId("m4399_pay_history_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });

        // The cache can be null; an empty array then gives an empty list, so the empty view shows.
        OrderHistory history = RechargeManager.getInstance().getHistoryCache();
        // Arrays.asList gives a fixed-size list backed by the fetched array, so the rows are those
        // read here and items cannot be added or removed through it.
        List<OrderDbModel> orders = Arrays.asList(history == null ? new OrderDbModel[0] : history.getAll());
        ListView list = findView(ResUtils.getViewId("m4399_pay_history_list"));
        // ListView shows this view in place of the list whenever the adapter has no rows.
        list.setEmptyView(findView(ResUtils.getViewId("m4399_pay_history_empty")));
        list.setAdapter(new CheckableListAdapter<>(list, orders, OrderHolder.class,
                ResUtils.getLayoutId("m4399_pay_history_item")));
    }

    /**
     * Holds the four text views of one history row; findViews sets these fields, and bindItem
     * needs them set before it runs.
     */
    private static class OrderHolder extends ItemViewHolder<OrderDbModel> {
        TextView commodity;
        TextView money;
        TextView time;
        TextView state;

        @Override
        protected void findViews(View convertView) {
            commodity = (TextView) convertView.findViewById(ResUtils.getViewId("m4399_pay_history_commodity"));
            money = (TextView) convertView.findViewById(ResUtils.getViewId("m4399_pay_history_money"));
            time = (TextView) convertView.findViewById(ResUtils.getViewId("m4399_pay_history_time"));
            state = (TextView) convertView.findViewById(ResUtils.getViewId("m4399_pay_history_state"));
        }

        @Override
        protected void bindItem(int position, OrderDbModel order) {
            commodity.setText(order.commodity);
            money.setText(ResUtils.format(ResUtils.getStringId("m4399_pay_order_origin_money"), order.payable()));
            // createAt holds milliseconds since the epoch as decimal text, as addOrder writes it;
            // parseLong throws NumberFormatException on null or non-numeric text.
            time.setText(DateFormat.format("yyyy-MM-dd HH:mm", Long.parseLong(order.createAt)));
            // 0 paid, 1 cancelled, 2 processing, anything else failed.
            String[] names = {"success", "cancelled", "processing"};
            // Status 1 picks "m4399_pay_history_state_cancelled"; status 3 or -1 is out of range
            // and picks "m4399_pay_history_state_failed".
            state.setText(ResUtils.getStringId("m4399_pay_history_state_"
                    + (order.status >= 0 && order.status < names.length ? names[order.status] : "failed")));
        }
    }
}
