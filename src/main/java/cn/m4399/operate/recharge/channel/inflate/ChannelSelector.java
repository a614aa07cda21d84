/*
 * Shows a cancelable dialog that lists channel ranks; subclasses receive the rank the user picks
 * through onChannelPicked. Each row shows an icon, a name and a state label chosen from the rank's
 * maintenance, support and coupon status. A tap on an unsupported rank does nothing. A tap on the
 * rank whose first channel id is "0", while the balance is still -1, starts a balance query:
 * success re-runs initData to rebuild the list, and failure shows a captcha dialog. Any other tap
 * is passed straight to onChannelPicked.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ChannelStatus;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

public abstract class ChannelSelector extends AbsDialog {

    private final List<ChannelRank> ranks;

    public ChannelSelector(@NonNull Activity ctx, List<ChannelRank> ranks) {
        super(ctx, new DialogParams()
                .setLayoutRes(ResUtils.layout("m4399_pay_channel_select_dialog"))
                .setWidthRes(ResUtils.dimen("m4399_dialog_width_large"))
                .setCancelable(true));

        // The owner activity is set so that getOwnerActivity() can give the captcha dialog its
        // host when the balance query fails.
        setOwnerActivity(ctx);
        this.ranks = ranks;
    }

    private static RechargeManager rechargeHub() {
        return RechargeManager.getInstance();
    }

    @Override
    protected void initData() {
        // Back clicked
        setClickListener(ResUtils.id("m4399_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Channel list
        ListView rankList = ((ListView) findViewById(ResUtils.id("m4399_pay_channel_rank_list")));
        // The adapter wraps the same ranks list that the click handler indexes, so row positions
        // and list positions match.
        rankList.setAdapter(new CheckableListAdapter<>(rankList, ranks,
                RankHolder.class, ResUtils.layout("m4399_pay_channel_rank_item")));

        // Channel item clicked
        rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unsupported ranks stay listed, dimmed by RankHolder, but tapping them does
                // nothing.
                if (!ranks.get(position).isSupported()) {
                    return;
                }

                // While youbi clicked and the balance is unknown, reload the balance first.
                if (ranks.get(position).firstLeaf().equals("0")
                        && rechargeHub().getMoney() == -1.0) {
                    // -1.0 is the unknown-balance value. On success, initData rebuilds the adapter
                    // and listeners so rows re-render with the new balance; the tapped rank is not
                    // forwarded, so the user taps again.
                    rechargeHub().queryBalance(new Callback<Double>() {
                        @Override
                        public void onResult(Response2<Double> data) {
                            if (data.isSuccess()) {
                                initData();
                            } else {
                                // Refresh balance failed, try captcha
                                new OrderCaptcha(getOwnerActivity()) {
                                    @Override
                                    protected void onCaptchaResult(int code) {
                                    }
                                }.show();
                            }
                        }
                    });

                } else {
                    onChannelPicked(ranks.get(position));
                }
            }
        });
    }

    protected abstract void onChannelPicked(ChannelRank rank);

    @Override
    protected void initViews() {
    }

    private static class RankHolder extends ItemViewHolder<ChannelRank> {
        NetworkImageView icon;
        TextView name;
        TextView state;

        @Override
        protected void findViews(View convertView) {
            icon = (NetworkImageView) convertView.findViewById(ResUtils.id("m4399_pay_channel_ico"));
            name = (TextView) convertView.findViewById(ResUtils.id("m4399_pay_channel_name"));
            state = (TextView) convertView.findViewById(ResUtils.id("m4399_pay_channel_state"));
        }

        @Override
        protected void bindItem(int position, ChannelRank info) {
            // Unsupported ranks are drawn at half alpha, and a supported rank at full alpha, for
            // the icon, name and state alike.
            boolean supported = info.isSupported();
            icon.setAlpha(supported ? 1f : 0.5f);
            name.setAlpha(supported ? 1f : 0.5f);
            state.setAlpha(supported ? 1f : 0.5f);

            icon.loadImage(info.iconUrl);

            // Only the rank's first channel id drives the Youbi name styling and the coupon checks
            // below.
            String id = info.firstLeaf();
            // Display youbi info more specially
            CharSequence coloredChannelName = id.equals("0") ?
                    buildYoubiText(info.displayName) : info.displayName;
            name.setText(coloredChannelName);

            // Made visible first because a recycled row may still be GONE from an earlier bind.
            state.setVisibility(View.VISIBLE);

            boolean hasCoupon = hasApplicableCoupon(id);
            // Maintenance takes priority over support. For a supported rank, a coupon that accepts
            // this channel shows "applicable" if the channel supports coupons, otherwise the
            // badge. With no such coupon, the row shows "inapplicable" if the channel supports
            // coupons and some coupon fits the order amount, otherwise the badge. An unsupported
            // rank shows "coupon inapplicable" when a coupon accepts it, otherwise "money
            // inapplicable".
            if (info.inMaintenance) {
                state.setText(ResUtils.string("m4399_pay_channel_state_maintained"));
                state.setBackgroundResource(ResUtils.drawable("m4399_ope_pay_shape_channel_state_invalid"));
            } else if (supported) {
                boolean displayState = false;
                boolean validBadge = TextHelper.isAllNotEmpty(info.badge);
                // Validate  coupons
                if (hasCoupon) {
                    if (ChannelStatus.supportsCoupon(id)) {
                        state.setText(ResUtils.string("m4399_pay_channel_state_coupon_applicable"));
                        state.setBackgroundResource(ResUtils.drawable("m4399_ope_pay_shape_channel_state_available"));
                        displayState = true;
                    } else if (validBadge) {
                        state.setBackgroundResource(ResUtils.drawable("m4399_ope_pay_shape_channel_state_discount"));
                        state.setText(info.badge);
                        displayState = true;
                    }
                } else {
                    if (ChannelStatus.supportsCoupon(id) && hasCouponForMoney()) {
                        state.setText(ResUtils.string("m4399_pay_channel_state_coupon_inapplicable"));
                        state.setBackgroundResource(ResUtils.drawable("m4399_ope_pay_shape_channel_state_available"));
                        displayState = true;
                    } else if (validBadge) {
                        state.setBackgroundResource(ResUtils.drawable("m4399_ope_pay_shape_channel_state_discount"));
                        state.setText(info.badge);
                        displayState = true;
                    }
                }

                // When no branch picked a label, the row hides the state so no stale text from a
                // recycled row shows.
                if (!displayState) {
                    state.setVisibility(View.GONE);
                }
            } else {
                if (hasCoupon) {
                    state.setText(ResUtils.string("m4399_pay_channel_state_coupon_inapplicable"));
                } else {
                    state.setText(ResUtils.string("m4399_pay_channel_state_money_inapplicable"));
                }
                state.setBackgroundResource(ResUtils.drawable("m4399_ope_pay_shape_channel_state_invalid"));
            }
        }

        /**
         * True when at least one coupon in the list is usable for the order's amount, without
         * regard to channel.
         */
        private boolean hasCouponForMoney() {
            return rechargeHub().getCouponList().filter(new Predicate<Coupon>() {
                @Override
                public boolean test(Coupon coupon) {
                    return rechargeHub().getChannelInfo()
                            .isCouponUsable(rechargeHub().getChannelInfo().order.money(), coupon);
                }
            }).size() > 0;
        }

        /**
         * True when at least one coupon in the list is accepted for the given channel id.
         */
        private boolean hasApplicableCoupon(final String channelId) {
            return rechargeHub().getCouponList().filter(new Predicate<Coupon>() {
                @Override
                public boolean test(Coupon coupon) {
                    return rechargeHub().getChannelInfo().accepts(channelId, coupon);
                }
            }).size() > 0;
        }

        private CharSequence buildYoubiText(String name) {
            // The cast drops the fraction, so a balance of 12.7 shows as 12, while -1.0 becomes -1
            // and selects the refresh format.
            int yb = (int) rechargeHub().getMoney();
            return yb == -1 ?
                    TextHelper.getResText(ResUtils.string("m4399_pay_channel_youbi_name_fmt_refresh"), name) :
                    TextHelper.getResText(
                            ResUtils.string("m4399_pay_channel_youbi_name_fmt"),
                            name, yb
                    );
        }
    }
}
