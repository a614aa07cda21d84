package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.ChainMap;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.FragmentFactory;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.CardRechargePage;
import cn.m4399.operate.recharge.channel.inflate.CarrierCardPage;
import cn.m4399.operate.recharge.channel.inflate.CouponPanel;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/**
 * Maps a channel id and a page level to a ChannelModel. Ids registered with NextStepFragment at
 * the first level open a second page, which looks up the same id in the second-level registry.
 */
public class PayFragmentFactory {
    public static final int LEVEL_FIRST = 0;
    public static final int LEVEL_SECOND = 1;

    /**
     * Each id in the second-level registry is also registered as NextStepFragment here, since only
     * that model opens the second level.
     */
    private static final FragmentRegistry FIRST_LEVEL_FRAGMENTS = new FragmentRegistry()
            .put("0", EntryFragment.class)
            .put("39", EntryFragment.class)
            .put("54", EntryFragment.class)
            .put("77", EntryFragment.class)
            .put("126", EntryFragment.class)
            .put("136", EntryFragment.class)
            .put("222", NextStepFragment.class)
            .put("160", NextStepFragment.class)
            .put("161", NextStepFragment.class)
            .put("162", NextStepFragment.class)
            .put("163", NextStepFragment.class);

    private static final FragmentRegistry SECOND_LEVEL_FRAGMENTS = new FragmentRegistry()
            .put("222", CardFragment.class)
            .put("160", CardFragment.class)
            .put("161", PluralCardFragment.class)
            .put("162", PluralCardFragment.class)
            .put("163", PluralCardFragment.class);


    @Nullable
    public ChannelModel createFragment(String payType, int fragmentLevel) {
        // Any level other than LEVEL_FIRST uses the second-level registry. An id missing from the
        // chosen registry gives a null class. A null result is returned as is and makes
        // AbsPayFragment.isValid false.
        Class<? extends ChannelModel> fragmentClass = LEVEL_FIRST == fragmentLevel ? FIRST_LEVEL_FRAGMENTS
                .get(payType, null) : SECOND_LEVEL_FRAGMENTS.get(payType, null);

        ChannelModel channel = (ChannelModel) FragmentFactory.newInstance(fragmentClass);
        if (channel != null) {
            channel.bindChannel(payType);
        }
        return channel;
    }

    /**
     * While the channel is maintained, submitting only shows the maintenance message. Otherwise
     * the card is submitted directly, skipping CardFragment's warning dialog.
     */
    private static class PluralCardFragment extends CardFragment {
        public PluralCardFragment() {
            layoutId = ResUtils.getLayout("m4399_pay_card_fragment_plural");
            inflator = new CarrierCardPage();
            confirmAction = new ConfirmAction() {
                @Override
                public void submitCard(AbsActivity activity, View pageView, OrderInfo params, Callback<PayStatus> callback) {
                    // The cast reaches CardFragment's private submitCard, which is not inherited.
                    // An unqualified call would resolve to this ConfirmAction's own submitCard.
                    if (params.getChannel().inMt) {
                        AbsDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                                .setMessage(ResUtils.getString("m4399_pay_card_phone_state_maintained"))
                                .setPositiveText(ResUtils.getString("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }), params.getChannel().maintainMessage);
                        dialog.show();
                    } else {
                        ((CardFragment) PluralCardFragment.this).submitCard(activity, pageView, params, callback);
                    }
                }
            };
        }
    }

    private static class CardFragment extends EntryFragment {
        /**
         * Set when the user chooses to go on past the warning. Any later edit of the serial field
         * clears it, so a changed card is warned about again.
         */
        private boolean warningAccepted;

        public CardFragment() {
            layoutId = ResUtils.getLayout("m4399_pay_card_fragment");
            inflator = new CardRechargePage();
            confirmAction = new ConfirmAction() {
                @Override
                public void submitCard(final AbsActivity activity, final View pageView, final OrderInfo params, final Callback<PayStatus> callback) {
                    if (!warningAccepted) {
                        showWarning(activity, pageView, params, callback);
                    } else {
                        CardFragment.this.submitCard(activity, pageView, params, callback);
                    }
                }

                private void showWarning(final AbsActivity activity, final View pageView, final OrderInfo params, final Callback<PayStatus> callback) {
                    // The positive button carries the cancel label and only dismisses. The go-on
                    // label sits on the negative button, which records acceptance and submits.
                    AbsDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                            .setMessage(ResUtils.getString("m4399_ope_warning"))
                            .setPositiveText(ResUtils.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeText(ResUtils.getString("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    warningAccepted = true;
                                    CardFragment.this.submitCard(activity, pageView, params, callback);
                                    dialog.dismiss();
                                }
                            }), ResUtils.getString("m4399_pay_card_confirm_message"));
                    dialog.show();
                }
            };
        }

        private void submitCard(AbsActivity activity, View pageView, OrderInfo params, Callback<PayStatus> callback) {
            EditText serialText = (EditText) pageView.findViewById(ResUtils.getId("m4399_pay_card_serial"));
            // A new watcher is added on each submission. Only serial edits clear the flag; edits
            // of the code field do not.
            serialText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    warningAccepted = false;
                }
            });
            // Card serial and code are read at submit time and added to the order params before
            // paying.
            params.addParam("kastr", serialText.getText());
            params.addParam("kapwd", ((EditText) pageView.findViewById(ResUtils.getId("m4399_pay_card_code"))).getText());
            super.pay(activity, params, callback);
        }
    }

    private static class NextStepFragment extends EntryFragment {
        public NextStepFragment() {
            confirmText = ResUtils.getString("m4399_pay_next_step");
            confirmAction = new ConfirmAction() {
                @Override
                public void submitCard(AbsActivity activity, View pageView, OrderInfo params, Callback<PayStatus> callback) {
                    Bundle bundle = new Bundle();
                    // Level 1 makes the new ChannelFragment look up the same channel id in the
                    // second-level registry.
                    bundle.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, 1);
                    AbsFragment fragment = AbsFragment.newInstance(ChannelFragment.class, bundle);
                    // A fragment that cannot be created ends the recharge with an error message
                    // instead of navigating.
                    if (fragment == null) {
                        RechargeManager.getInstance().failWithCode(activity, ResUtils.getString("m4399_pay_channel_create_error"));
                    } else {
                        activity.showFragment(fragment, true);
                    }
                }
            };
        }
    }

    private static class EntryFragment extends ChannelModel {
        public EntryFragment() {
            layoutId = ResUtils.getLayout("m4399_pay_entry_fragment");
            inflator = new CouponPanel();

            confirmText = ResUtils.getString("m4399_pay_confirm");
            confirmAction = new ConfirmAction() {
                @Override
                public void submitCard(AbsActivity activity, View pageView, OrderInfo params, Callback<PayStatus> callback) {
                    pay(activity, params, callback);
                }
            };
        }

        /**
         * Payment goes ahead only when failIfBroken returns false.
         */
        protected void pay(FragmentActivity activity, OrderInfo params, Callback<PayStatus> callback) {
            if (!RechargeManager.getInstance().failIfBroken(activity)) {
                payImpl.pay(activity, params, callback);
            }
        }
    }

    private static class FragmentRegistry {
        private final ChainMap<String, Class<? extends ChannelModel>> classes = new ChainMap<>();

        public FragmentRegistry put(String key, Class<? extends ChannelModel> value) {
            classes.put(key, value);
            return this;
        }

        Class<? extends ChannelModel> get(String key, Class<? extends ChannelModel> def) {
            return classes.get(key, def);
        }
    }

}
