/*
 * Handles taps on the coupon panel's channel chips. The select-entry chip opens a
 * ChipSelectorDialog over the excess ranks. Any other chip looks up its rank in the display list
 * and passes it to CouponPanel.onChannelChosen. Every tap reuses the same choices, view and
 * channel listener captured at construction.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.channel.ChannelSelectListener;

class CouponChipClickListener implements ChipGroup.OnChipClickListener {
    final CouponPanel.CouponChoices choices;
    final Activity activity;
    final ChipGroup group;
    final View view;
    final ChannelSelectListener channelListener;
    final CouponPanel panel;

    CouponChipClickListener(CouponPanel panel,
                            Activity activity,
                            CouponPanel.CouponChoices choices,
                            ChipGroup group,
                            View view,
                            ChannelSelectListener listener) {
        this.panel = panel;
        this.activity = activity;
        this.choices = choices;
        this.group = group;
        this.view = view;
        this.channelListener = listener;
    }

    @Override
    public void onChipClick(ChipGroup chipGroup, View chip, int position) {
        // The entry chip is matched by its view id, not by position, so it takes this branch
        // wherever it sits in the group.
        if (chip.getId() == ResUtils.viewId("m4399_pay_chip_select_entry")) {
            // The dialog receives this listener itself, which gives it the captured panel,
            // choices, views and channel listener.
            new ChipSelectorDialog(this, activity, choices.getExcessList()).show();
        } else {
            // Position must index the same list the ChipGroup was populated with. Calling
            // getDisplayList() again also moves selectedIndex to the appended chip when
            // selectedRank is set.
            final ChannelRank rank = choices.getDisplayList().get(position);
            panel.onChannelChosen(activity, view, rank, channelListener);
        }
    }
}
