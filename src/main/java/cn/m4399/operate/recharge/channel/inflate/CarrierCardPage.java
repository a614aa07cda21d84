/*
 * Extends the card-recharge page with a grid of carrier channels that share the current channel's
 * rank. Selecting a carrier writes its channel id into the shared order. The base page is bound
 * first, and this grid is added afterwards.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.ChainMap;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.channel.ChannelSelectListener;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class CarrierCardPage extends CardRechargePage {
    /**
     * Maps three channel ids to their name strings; any other id falls back to the DianXin name in
     * bindItem.
     */
    private static final ChainMap<String, Integer> carrierNames = new ChainMap<String, Integer>()
            .with("161", ResUtils.string("m4399_pay_card_YiDong"))
            .with("162", ResUtils.string("m4399_pay_card_LianTong"))
            .with("163", ResUtils.string("m4399_pay_card_DianXin"));

    @Override
    public void bindPage(AbsActivity activity, View rootView, ChannelSelectListener listener) {
        // The base page binds the back bar, order summary, confirm button, amounts and coupon
        // before the carrier grid is added.
        super.bindPage(activity, rootView, listener);
        bindCardGrid(rootView);
    }

    private void bindCardGrid(final View rootView) {
        GridView cardGrid = ((GridView) rootView.findViewById(ResUtils.id("m4399_pay_card_grid")));
        final List<String> carriers = getCarriers();
        final CheckableListAdapter<String> adapter = new CheckableListAdapter<>(cardGrid, carriers,
                CarrierHolder.class, ResUtils.layout("m4399_pay_card_item"));
        cardGrid.setAdapter(adapter);
        cardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.checkItem(position);
                // Update the order's channel
                OrderInfo order = getOrder();
                // Only the channel id changes here; the amount grid and the coupon row are not
                // re-bound on a carrier click.
                order.setChannelId(carriers.get(position));
            }
        });

        adapter.checkFirstMatch(new Predicate<String>() {
            @Override
            public boolean test(String input) {
                // TextUtils.equals treats two nulls as equal and never throws, so an order with no
                // channel id simply matches nothing.
                return TextUtils.equals(input, getOrder().getChannelId());
            }
        });
    }

    /**
     * Collects, in config order, the id of every configured channel whose rank equals the current
     * channel's rank. The current channel matches its own rank, so it is always included. For
     * example, if the current rank is 3 and channels 161, 162 and 163 have rank 3 while channel 10
     * has rank 1, the result is [161, 162, 163].
     */
    private List<String> getCarriers() {
        int checkedRank = getOrder().getChannel().rank;
        List<String> carriers = new ArrayList<>();
        for (PayChannel channel : getPayConfig().getChannels()) {
            if (channel.rank == checkedRank) {
                carriers.add(channel.id);
            }
        }

        return carriers;
    }

    static class CarrierHolder extends ItemViewHolder<String> {
        TextView label;

        @Override
        protected void findViews(View convertView) {
            label = ((TextView) convertView.findViewById(ResUtils.id("m4399_pay_card_name")));
        }

        @Override
        protected void bindItem(int position, String input) {
            // Ids not in carrierNames are labelled with the DianXin name.
            int nameRes = carrierNames.getOrElse(input,
                    ResUtils.string("m4399_pay_card_DianXin"));
            label.setText(nameRes);
        }
    }
}
