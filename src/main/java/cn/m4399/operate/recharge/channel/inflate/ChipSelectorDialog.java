package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;

import java.util.List;

/**
 * The channels beyond the quick chips; the one picked becomes the extra chip and the order's
 * channel.
 */
class ChipSelectorDialog extends ChannelSelector {
    private final CouponChipClickListener listener;

    ChipSelectorDialog(CouponChipClickListener listener, Activity activity, List<ChannelRank> ranks) {
        super(activity, ranks);
        this.listener = listener;
    }

    @Override
    protected void onChannelPicked(ChannelRank rank) {
        // Only a rank the choices newly accept gets a chip. The panel is told of the pick either
        // way.
        if (listener.choices.select(rank)) {
            listener.group.addChip(rank);
        }
        listener.panel.onChannelChosen(listener.activity, listener.view, rank, listener.channelListener);
        // Closes after the panel has taken the pick.
        dismiss();
    }
}
