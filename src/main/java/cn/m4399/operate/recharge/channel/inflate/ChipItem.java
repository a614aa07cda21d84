package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

/**
 * An item shown as a chip of a {@link ChipGroup}; binding tags the chip's view with the item.
 */
abstract class ChipItem {
    /**
     * convertView is the chip's view to bind. Implementations tag it with this item.
     */
    protected abstract void bindChip(View convertView);
}
