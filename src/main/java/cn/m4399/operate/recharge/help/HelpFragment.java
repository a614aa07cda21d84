/*
 * Builds a full-screen help page from the recharge pay config: a list of help channels, a tappable
 * support phone number and a QQ text that copies itself when tapped. The navigation bar's return
 * button calls goBack and its action view opens the order history. initViews wires all of it, and
 * each channel row is filled by HelpChannelHolder through CheckableListAdapter.
 */
package cn.m4399.operate.recharge.help;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.List;

/**
 * Shows the help channels, the help phone number and the QQ contact for recharging.
 */
public class HelpFragment extends AbsFullScreenFragment {
    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_pay_help_fragment");
    }

    @Override
    protected void initViews() {
        // The action view is inflated from the tools layout id passed to setActionListener, and
        // the return listener goes back one screen.
        new NavigationBar(findView(ResUtils.getViewId("m4399_navigation_bar"))).setTitle(ResUtils.getStringId("m4399_pay_help_fragment_title")).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        }).setActionListener(ResUtils.getLayoutId("m4399_pay_status_fragment_abnormal_tools"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the order history.
                startFragment(new HistoryFragment(), true);
            }
        });

        // The channels come from the pay config held by the RechargeManager singleton. The adapter
        // is given the holder class and row layout id rather than row views.
        List<PayChannel> helps = RechargeManager.getInstance().getPayConfig().getHelpChannels();
        ListView channelsView = (ListView) findView(ResUtils.getViewId("m4399_pay_help_channel_list"));
        channelsView.setAdapter(new CheckableListAdapter(channelsView, helps, HelpChannelHolder.class, ResUtils.getLayoutId("m4399_pay_help_channel_item")));

        ((TextView) findView(ResUtils.getViewId("m4399_pay_help_tel"))).setText(HelpPhone.getDisplayTel());
        // The label shows getDisplayTel, where each comma is replaced by forwarding text. Dialing
        // goes through HelpPhone.dial, which uses the raw comma-separated number in a tel: URI.
        setClickListener(ResUtils.getViewId("m4399_pay_help_tel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpPhone.dial(HelpFragment.this.getActivity());
            }
        });

        TextView qq = (TextView) findView(ResUtils.getViewId("m4399_pay_help_qq"));
        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever text the QQ view currently shows, so the layout's text is
                // exactly what lands on the clipboard.
                TextHelper.copyToClipboard(qq.getText().toString());
                Toaster2.show(ResUtils.getStringId("m4399_ope_copy_qq_success"));
            }
        });
    }

    /**
     * findViews caches the name and content views once per row view, and bindItem then fills them
     * with the channel's shortName and intro for each position.
     */
    private static class HelpChannelHolder extends ItemViewHolder<PayChannel> {
        TextView nameView;
        TextView contentView;

        @Override
        protected void findViews(View root) {
            nameView = (TextView) root.findViewById(ResUtils.getViewId("m4399_pay_help_item_name"));
            contentView = (TextView) root.findViewById(ResUtils.getViewId("m4399_rec_help_item_content"));
        }

        @Override
        protected void bindItem(int position, PayChannel channel) {
            nameView.setText(channel.shortName);
            contentView.setText(channel.intro);
        }
    }
}
