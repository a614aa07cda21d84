package cn.m4399.operate.recharge.channel.inflate;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A group of pay channels sharing one rank; display data comes from the first channel merged in.
 */
class ChannelRank extends ChipItem implements Comparable<ChannelRank> {
    private final String channelId;
    public final String displayName;
    public final String iconUrl;
    public final int rank;
    public final String badge;
    public final boolean selectedByDefault;
    private final Set<String> leaves = new LinkedHashSet<>();
    boolean inMaintenance;

    public ChannelRank(PayChannel channelInfo, String defaultChannelId) {
        channelId = channelInfo.id;
        leaves.add(channelId);

        // Basic info from the first brother
        displayName = channelInfo.shortName;
        iconUrl = channelInfo.iconUrl;
        rank = channelInfo.rank;
        badge = channelInfo.introduction;
        inMaintenance = channelInfo.inMt;
        selectedByDefault = channelId.equals(defaultChannelId);
    }

    public void mergeFrom(PayChannel brother) {
        // "Group" by rank
        leaves.add(brother.id);
        // The group counts as in maintenance only while every member is.
        inMaintenance = inMaintenance && brother.inMt;
    }

    public boolean hasLeaf(String id) {
        return leaves.contains(id);
    }

    /**
     * Supported when any member channel is supported.
     */
    public boolean isSupported() {
        // If any of the brothers supported, is viewed as supported.
        for (String id : leaves) {
            if (isLeafSupported(id)) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelRank{id='" + channelId + '\'' + ", name='" + displayName + '\'' + ", url='"
                + iconUrl + '\'' + ", rank=" + rank + ", inMtState=" + inMaintenance
                + ", supported=" + isSupported() + ", defaultOne=" + selectedByDefault
                + ", leaves=" + leaves + '}';
    }

    public boolean isInMaintenance() {
        return inMaintenance;
    }

    private boolean isLeafSupported(String channelId) {
        return RechargeManager.getInstance()
                .getChannelInfo()
                .supports(channelId);
    }

    /**
     * One rank keeps record of its brothers; this method returns the first one of them.
     */
    public String firstLeaf() {
        // The set keeps the order of adding, so the first one is the constructing channel.
        return leaves.iterator()
                .next();
    }

    @Override
    public int compareTo(@NonNull ChannelRank another) {
        // Subtraction ordering; fine for small rank values, but it overflows for ranks far apart
        // in sign.
        return rank - another.rank;
    }

    @Override
    protected void bindChip(View convertView) {
        // ChipGroup reads the selected chip's item from its tag.
        convertView.setTag(this);
        TextView name = (TextView) convertView.findViewById(ResUtils.id("chip_name"));
        name.setText(displayName);
        NetworkImageView icon = (NetworkImageView) convertView.findViewById(ResUtils.id("chip_ico"));
        icon.loadImage(iconUrl);
    }
}
