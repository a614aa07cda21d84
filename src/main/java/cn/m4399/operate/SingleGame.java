package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.recharge.RechargeManager;

/**
 * The SDK to be used in SinglePlaying for games.
 */
public class SingleGame {
    /**
     * Called with the finished order so goods can go to the buyer's account.
     */
    public interface OnDeliveringGoodsListener {
        /**
         * 支付结果回调监听，根据订单将商品发放到相应的账户
         *
         * @param order
         * @return
         */
        boolean onDelivering(OrderFinished order);
    }

    /**
     * Same as OperateCenter.doCheck; doDownload and doInstall below mirror their counterparts too.
     */
    public static void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> callback) {
        OperateFacade.checkUpgrade(activity, callback);
    }

    public static void doDownload(UpgradeInfo info, UpgradeProgress<Void> callback) {
        OperateFacade.startGameUpgrade(info, callback);
    }

    public static void doInstall(UpgradeInfo info, UpgradeProgress<Void> callback) {
        OperateFacade.startGameUpgradeSilently(info, callback);
    }

    /**
     * Get the sdk's version.
     */
    public static String getVersion() {
        return OperateCenter.getVersion();
    }

    /**
     * <p> Initialize the game's sdk.</p>
     *
     * @param activity
     * @param config   game key configuration, details OperateConfig
     * @param listener callback
     */
    public static void init(Activity activity, OperateConfig config, final OpeInitedListener listener) {
        // The config is set first because init reads it. The listener is used only inside the
        // callback, so a null one throws when init finishes.
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new InitCallback() {
            @Override
            public void onInitFinished(boolean ok, User currentUser) {
                // The ok flag and the user are dropped; the listener is called on success and
                // failure alike.
                listener.onInitFinished();
            }
        });
    }

    /**
     * Set delivery listener for pure single player games if player buy pre-set goods.
     *
     * @param listener
     */
    public static void setDeliveringGoodsListener(@NonNull OnDeliveringGoodsListener listener) {
        // Registers the listener with RechargeManager, which handles pre-set goods for
        // single-player games.
        RechargeManager.getInstance().registerDeliveryListener(listener);
    }

    /**
     * Recharge with the given order.
     *
     * @param activity
     * @param order    下单的信息
     * @param listener 充值结果回调
     */
    public static void recharge(Activity activity,
                                Order order, OperateCenter.OnRechargeFinishedListener listener) {
        // Goes through the OperateCenter singleton, so it uses the same recharge path as
        // OperateCenter.recharge.
        OperateCenter.getInstance().recharge(activity, order, listener);
    }
}
