package cn.m4399.operate.recharge.channel;

/**
 * Told when the user picks another pay channel on a channel page.
 */
public interface ChannelSelectListener {
    /**
     * Called with the id of the channel just picked.
     */
    void onChannelSelected(String channelId);
}
