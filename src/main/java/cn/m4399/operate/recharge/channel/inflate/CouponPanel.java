/*
 * Builds the coupon section of the channel page and keeps it in step with the order. bindPage
 * wires the back bar, order info, channel chips, coupon indicator and obtain entry. Later, a chip
 * tap (onChannelChosen), a selector pick or the coupon list dialog closing changes the order's
 * channel or coupon id and then calls bindOrderInfo and refreshCouponState again.
 * refreshCouponState picks one of five indicator states, and updateCouponIndicator turns that
 * state into text color, arrow and enablement. CouponChoices groups the channels into quick and
 * excess ranks for the chip group.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.GiftCouponApi;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelSelectListener;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class CouponPanel extends ChannelPageBase {
    // Display states of the coupon indicator.
    private static final int STATE_USED_WITH_TAG = 1;
    private static final int STATE_USED = 2;
    private static final int STATE_UNUSED = 3;
    private static final int STATE_DISABLED_HAS_TOUCH = 4;
    private static final int STATE_DISABLED_NO_TOUCH = 5;

    @Override
    public void bindPage(
            final AbsActivity activity, View pageView, final ChannelSelectListener listener
    ) {
        createBackBar(activity, pageView).setTitle(ResUtils.stringId("m4399_pay_action"))
                .setActionListener(ResUtils.layout("m4399_pay_entry_fragment_tools"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showFragment(new HelpFragment(), true);
                    }
                });
        // Order info and user name are bound first. bindChipGroup reads the order's channel id to
        // preselect a chip, and refreshCouponState then reads the same order.
        bindOrderInfo(pageView);
        bindUserName(pageView);
        bindChipGroup((Activity) activity, pageView, listener);
        refreshCouponState((Activity) activity, pageView);
        // The obtain entry loads asynchronously, and CouponObtainCallback fills it in when the
        // request returns.
        loadObtainCoupon((Activity) activity, pageView);
    }

    private View.OnClickListener createSelectClickListener(Activity activity, View bindingView) {
        return new CouponSelectClickListener(this, activity, bindingView);
    }

    /**
     * Also called after a channel change that alters the quota, and after every successful refetch
     * when the coupon dialog is dismissed.
     */
    final void loadObtainCoupon(Activity activity, View bindingView) {
        GiftCouponApi.requestCoupon(activity, new CouponObtainCallback(this, bindingView, activity));
    }

    /**
     * Sets the indicator for the current order, then reinstalls the content click listener. The
     * mode check comes first. With no coupons at all the state is DISABLED_HAS_TOUCH. If the order
     * has a coupon, the state is USED_WITH_TAG or USED depending on the coupon's iconVisible flag.
     * Otherwise the number of coupons the order's channel accepts decides the state, except when
     * the order has choices without excess support; that case checks usability against the money
     * instead.
     */
    void refreshCouponState(final Activity activity, View bindingView) {
        final OrderInfo order = getOrder();
        List<Coupon> available;

        // Coupons are disabled in bz mode.
        boolean isBzMode = RechargeManager.getInstance().canRecharge();
        // This return skips the listener setup at the end, so the content keeps whatever listener
        // it already had while it is disabled.
        if (isBzMode) {
            updateCouponIndicator(STATE_DISABLED_NO_TOUCH, bindingView,
                    ResUtils.getString(ResUtils.stringId("m4399_pay_coupon_disabled_bz_mode")));
            return;
        }

        if (getCouponManager().hasCoupons()) {
            if (order.hasCoupon()) {
                // Already have chosen coupon, then show 'selected x元'
                Coupon used = order.getCoupon();
                updateCouponIndicator(used.iconVisible ? STATE_USED_WITH_TAG : STATE_USED,
                        bindingView, ResUtils.formatString(ResUtils.stringId("m4399_pay_coupon_selected"), used.quota));
            } else {
                // Count those coupons supported by the current channel.
                available = getCouponManager().filter(new Predicate<Coupon>() {
                    @Override
                    public boolean test(Coupon coupon) {
                        return order.accepts(order.getChannelId(), coupon);
                    }
                });
                // supports is captured before available may be reassigned below. For example, 3
                // accepted coupons with no choices show the available format with 3 in
                // STATE_UNUSED.
                final int supports = available.size();
                boolean hasCouponSupported = supports > 0;

                if (!order.hasChoices()) {
                    // Don't have choices.
                    updateCouponIndicator(hasCouponSupported ?
                                    STATE_UNUSED : STATE_DISABLED_HAS_TOUCH, bindingView,
                            hasCouponSupported ?
                                    ResUtils.formatString(ResUtils.stringId("m4399_pay_coupon_available_fmt"), supports) :
                                    ResUtils.getString(ResUtils.stringId("m4399_pay_coupon_none_available")));
                } else {
                    // The indicator is disabled either way here. If no coupon is usable for the
                    // money, it shows the touchable 'none available' state. If at least one is
                    // usable, it shows the untouchable 'money unavailable' state.
                    if (!order.order.supportExcess()) {
                        available = getCouponManager().filter(new Predicate<Coupon>() {
                            @Override
                            public boolean test(Coupon coupon) {
                                return order.isCouponUsable(order.getMoney(), coupon);
                            }
                        });
                        // Don't support quota overflowing.
                        updateCouponIndicator(available.size() <= 0 ?
                                        STATE_DISABLED_HAS_TOUCH : STATE_DISABLED_NO_TOUCH, bindingView,
                                ResUtils.getString(available.size() <= 0 ?
                                        ResUtils.stringId("m4399_pay_coupon_none_available") :
                                        ResUtils.stringId("m4399_pay_coupon_money_unavailable")));
                    } else {
                        // With excess support this gives the same result as the no-choices case.
                        updateCouponIndicator(hasCouponSupported ?
                                        STATE_UNUSED : STATE_DISABLED_HAS_TOUCH, bindingView,
                                hasCouponSupported ?
                                        ResUtils.formatString(ResUtils.stringId("m4399_pay_coupon_available_fmt"), supports) :
                                        ResUtils.getString(ResUtils.stringId("m4399_pay_coupon_none_available")));
                    }
                }
            }
        } else {
            updateCouponIndicator(STATE_DISABLED_HAS_TOUCH, bindingView,
                    ResUtils.getString(ResUtils.stringId("m4399_pay_coupon_none_available")));
        }

        // Runs on every path except the early return and replaces the previous listener, so a tap
        // still opens the selector in STATE_DISABLED_HAS_TOUCH.
        bindingView.findViewById(ResUtils.viewId("m4399_pay_coupon_content"))
                .setOnClickListener(createSelectClickListener(activity, bindingView));
    }

    /**
     * Only STATE_DISABLED_NO_TOUCH disables the content and hides the arrow, and only
     * STATE_USED_WITH_TAG shows the coupon icon view. Used states get the red arrow, the unused
     * state the blue one and disabled states the grey one. An unknown state updates only the text.
     */
    private void updateCouponIndicator(int state, View bindingView, String indicator) {
        final View contentView = bindingView.findViewById(ResUtils.viewId("m4399_pay_coupon_content"));
        final View obtainTextView = bindingView.findViewById(ResUtils.viewId("m4399_ope_coupon_icon"));
        final TextView indicatorView = (TextView) bindingView.findViewById(ResUtils.viewId("m4399_pay_coupon_indicator"));
        final ImageView arrowImageView = (ImageView) bindingView.findViewById(ResUtils.viewId("m4399_pay_coupon_arrow"));

        indicatorView.setText(indicator);
        switch (state) {
            case STATE_USED_WITH_TAG:
                contentView.setEnabled(true);
                indicatorView.setTextColor(ResUtils.getColor(ResUtils.colorId("m4399_ope_color_ff5b45")));
                arrowImageView.setImageResource(ResUtils.drawableId("m4399_ope_pay_coupon_arrow_red"));
                arrowImageView.setVisibility(View.VISIBLE);
                obtainTextView.setVisibility(View.VISIBLE);
                break;
            case STATE_USED:
                contentView.setEnabled(true);
                indicatorView.setTextColor(ResUtils.getColor(ResUtils.colorId("m4399_ope_color_ff5b45")));
                arrowImageView.setImageResource(ResUtils.drawableId("m4399_ope_pay_coupon_arrow_red"));
                arrowImageView.setVisibility(View.VISIBLE);
                obtainTextView.setVisibility(View.GONE);
                break;
            case STATE_UNUSED:
                contentView.setEnabled(true);
                indicatorView.setTextColor(ResUtils.getColor(ResUtils.colorId("m4399_rec_color_blue_33bdfc")));
                arrowImageView.setImageResource(ResUtils.drawableId("m4399_ope_pay_coupon_arrow_blue"));
                arrowImageView.setVisibility(View.VISIBLE);
                obtainTextView.setVisibility(View.GONE);
                break;
            case STATE_DISABLED_HAS_TOUCH:
                contentView.setEnabled(true);
                indicatorView.setTextColor(ResUtils.getColor(ResUtils.colorId("m4399_rec_color_disabled")));
                arrowImageView.setImageResource(ResUtils.drawableId("m4399_ope_pay_coupon_arrow_grey"));
                arrowImageView.setVisibility(View.VISIBLE);
                obtainTextView.setVisibility(View.GONE);
                break;
            case STATE_DISABLED_NO_TOUCH:
                contentView.setEnabled(false);
                indicatorView.setTextColor(ResUtils.getColor(ResUtils.colorId("m4399_rec_color_disabled")));
                arrowImageView.setImageResource(ResUtils.drawableId("m4399_ope_pay_coupon_arrow_grey"));
                arrowImageView.setVisibility(View.GONE);
                obtainTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh the coupon state when the coupon list is dismissed.
     */
    void setDismissListener(Activity activity, View boundView, CouponListDialog dialog) {
        // Replaces any dismiss listener already set on the dialog.
        dialog.setOnDismissListener(new CouponDismissListener(this, boundView, activity));
    }

    private void bindChipGroup(final Activity activity, final View view, final ChannelSelectListener listener) {
        // The order's channel is passed as channelId, so the rank holding that leaf starts
        // selected.
        final CouponChoices choices = new CouponChoices(getOrder().getChannelId());
        final ChipGroup chipGroup = (ChipGroup) view.findViewById(ResUtils.viewId("m4399_pay_chip_group"));
        // getDisplayList() must stay before choices.selectedIndex. Java evaluates arguments left
        // to right, and getDisplayList() moves selectedIndex to the last slot when selectedRank
        // is set.
        chipGroup.populate(choices.getDisplayList(), choices.selectedIndex, choices.getCount());
        // The same choices instance is shared with the listener, so a tapped position indexes the
        // list that was passed to populate.
        chipGroup.setItemClickListener(new CouponChipClickListener(
                this, activity, choices, chipGroup, view, listener));
    }

    /**
     * oldQuota is read before the coupon id changes, so the comparison below can tell whether the
     * new best coupon alters the quota. For example, old 10 and new 10 skip the obtain reload. The
     * rank's first leaf serves as the channel id throughout.
     */
    final void onChannelChosen(Activity activity, View bindingView, ChannelRank rank, ChannelSelectListener listener) {
        // Refresh coupon id and bonus brackets. Then sync the icon of obtaining if necessary
        int oldQuota = getOrder().getQuota();
        getOrder().setChannelId(rank.firstLeaf());
        String couponId = RechargeManager.getInstance().findBestCoupon(rank.firstLeaf());
        getOrder().setCouponId(couponId);

        // bindOrderInfo runs before refreshCouponState here, while CouponSelectorDialog calls them
        // in the opposite order.
        bindOrderInfo(bindingView);
        refreshCouponState(activity, bindingView);
        if (oldQuota != getOrder().getQuota()) {
            loadObtainCoupon(activity, bindingView);
        }

        // Refresh the bonus label of the channel button.
        listener.onChannelSelected(rank.firstLeaf());
    }

    /**
     * Splits the configured channels into at most MAX_QUICK_CHOICES quick ranks, shown as chips,
     * and excess ranks, reached through the select entry. It also tracks which chip starts
     * selected.
     */
    class CouponChoices {
        private static final int MAX_QUICK_CHOICES = 2;

        /**
         * Holds only supported ranks, in config order.
         */
        final List<ChannelRank> quickRanks;
        /**
         * Holds unsupported ranks plus every rank that came after the quick list filled.
         */
        final List<ChannelRank> excessRanks;

        /**
         * Set when the preselected channel lies in an excess rank, or by select(). getDisplayList
         * appends it as an extra chip after the quick ones.
         */
        ChannelRank selectedRank;
        /**
         * Stays -1 when the preselected channel is in no quick choice.
         */
        int selectedIndex = -1;

        CouponChoices(String channelId) {
            quickRanks = new ArrayList<>();
            excessRanks = new ArrayList<>();

            // Channels with equal rank merge only when they are adjacent. For example, ranks
            // 1,1,2,3,4, all supported, give quick [1,2] and excess [3,4], with rank 1 holding two
            // channels.
            ChannelRank lastRank = null;
            List<PayChannel> channels = getPayConfig().getChannels();
            for (int index = 0; index < channels.size(); index++) {
                PayChannel channel = channels.get(index);
                if (lastRank != null && channel.rank == lastRank.rank) {
                    // Merging also happens into excess ranks, and a rank's placement was decided
                    // by its first channel alone.
                    lastRank.mergeFrom(channel);
                } else {
                    lastRank = new ChannelRank(channel, channelId);
                    if (quickRanks.size() >= MAX_QUICK_CHOICES || !lastRank.isSupported()) {
                        excessRanks.add(lastRank);
                    } else {
                        quickRanks.add(lastRank);
                        if (lastRank.hasLeaf(channelId)) {
                            // If several quick ranks hold the id, the later assignment wins.
                            selectedIndex = quickRanks.indexOf(lastRank);
                        }
                    }
                }
            }

            // An empty id leaves selectedRank null; otherwise the first excess rank holding
            // the id becomes the extra chip.
            if (!TextUtils.isEmpty(channelId)) {
                for (ChannelRank rank : excessRanks) {
                    if (rank.hasLeaf(channelId)) {
                        selectedRank = rank;
                        break;
                    }
                }
            }
        }

        /**
         * Compares by rank number, not by identity, and returns whether selectedRank changed; a
         * null selection always counts as a change. For example, current rank 3 and picked rank 3
         * returns false and keeps the old object.
         */
        boolean select(ChannelRank rank) {
            final boolean changed = selectedRank == null ||
                    selectedRank.rank != rank.rank;
            if (changed) {
                selectedRank = rank;
            }
            return changed;
        }

        /**
         * Always two more than the quick ranks, whether or not selectedRank is set; for example,
         * two quick ranks give 4.
         */
        int getCount() {
            return quickRanks.size() + 2;
        }

        List<ChannelRank> getDisplayList() {
            // Without a selection the live quickRanks list is returned, so callers must not
            // modify it.
            if (selectedRank == null) {
                return quickRanks;
            }

            // Each call builds a fresh list with selectedRank appended and points selectedIndex
            // at it, e.g. two quick choices give index 2.
            List<ChannelRank> display = new ArrayList<>(quickRanks);
            display.add(selectedRank);
            selectedIndex = display.size() - 1;
            return display;
        }

        /**
         * Returns the live list, not a copy.
         */
        List<ChannelRank> getExcessList() {
            return excessRanks;
        }
    }
}
