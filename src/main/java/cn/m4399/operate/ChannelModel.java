/*
 * Abstract holder for one payment channel's settings: the channel id, its PayChannel from the
 * recharge config and its pay provider, plus the layout, page inflator, confirm text and confirm
 * action used by a channel page. bindChannel fills the first three; this class only reads the
 * other protected fields.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.ChannelPageBase;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.app.AbsActivity;

public abstract class ChannelModel {
    protected String channelId;
    protected PayChannel channelConfig;
    protected int layoutId;
    protected ChannelPageBase inflator;
    protected int confirmText;
    protected ConfirmAction confirmAction;
    protected BasePayProvider payImpl;

    /**
     * Bind the ChannelModel to the channel config.
     *
     * @param channelId Channel id.
     */
    public void bindChannel(String channelId) {
        this.channelId = channelId;
        // The config and the pay provider are both derived from the same id, so calling
        // bindChannel again rebinds all three together.
        channelConfig = RechargeManager.getInstance().getPayConfig().findChannel(channelId);
        payImpl = BasePayProvider.create(channelId);
    }

    public int getConfirmText() {
        return confirmText;
    }

    public ChannelPageBase getInflator() {
        return inflator;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public BasePayProvider getPayImpl() {
        return payImpl;
    }

    @Override
    @NonNull
    public String toString() {
        // Calls getClass on inflator, confirmAction and payImpl, so all three must be set before
        // toString is used.
        return "ChannelModel{"
                + "id='" + channelId + '\''
                + ", layoutId=" + layoutId
                + ", inflator=" + inflator.getClass().getName()
                + ", confirmText=" + confirmText
                + ", confirmAction=" + confirmAction.getClass().getName()
                + ", payImpl=" + payImpl.getClass().getName()
                + '}';
    }

    public ConfirmAction getConfirmAction() {
        return confirmAction;
    }

    /**
     * Base confirm action for any channel.
     */
    public interface ConfirmAction {

        /**
         * Implementations receive the activity, a root view and the order, and report a PayStatus
         * through the callback.
         */
        void submitCard(AbsActivity act, View rootView, OrderInfo order,
                                Callback<PayStatus> payment);
    }
}
