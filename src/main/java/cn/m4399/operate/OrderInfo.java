package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.history.OrderHistory;

import java.util.HashMap;
import java.util.Map;

/**
 * The order being recharged: the game's order, the channel and amount picked on the pay screen,
 * the coupon used, the extra params a channel adds and the numbers the order gets.
 */
public class OrderInfo {
    public final Order order;
    // Extra params posted with the order, e.g. the card serial and code.
    public final Map<String, String> params = new HashMap<>();
    private String channelId;
    private int money;
    private String couponId = "";
    private String orderNo;
    private String serverOrder;

    private OrderInfo(Order order) {
        this.order = order;
        // The order's amount is copied, so setMoney changes only this copy and order.money() keeps
        // the game's amount.
        this.money = order.money();
    }

    public static OrderInfo from(Order order) {
        return new OrderInfo(order);
    }

    private static RechargeManager manager() {
        return RechargeManager.getInstance();
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * The config of the order's channel, or null when the config has none with its id.
     */
    public PayChannel getChannel() {
        // Looked up on each call, so a newer pay config can change or drop the channel.
        return manager().getPayConfig().findChannel(channelId);
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    /**
     * The amount left to pay once the coupon is taken off, never below 0.
     */
    public int getPayable() {
        // e.g. money 10 with a coupon quota of 15 gives 0, not -5.
        return Math.max(money - getQuota(), 0);
    }

    public String getMark() {
        return order.mark();
    }

    public String getPassThrough() {
        return order.passthrough;
    }

    /**
     * The goods' name: the game's commodity, else the currency the money buys, e.g. "60 coins".
     */
    public String getCommodity() {
        if (order.hasCommodity()) {
            return order.commodity();
        }
        Currency currency = manager().getPayConfig().currency;
        // The number and the currency name are joined with nothing between them.
        return money * currency.rate + currency.name;
    }

    public void addParam(String key, CharSequence value) {
        // String.valueOf turns a null value into the text "null".
        params.put(key, String.valueOf(value));
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        // Null becomes "" so that getCoupon's emptiness check covers both.
        this.couponId = couponId == null ? "" : couponId;
    }

    /**
     * The chosen coupon, or null when none is chosen or it is no longer in the coupon list.
     */
    public Coupon getCoupon() {
        if (TextUtils.isEmpty(couponId)) {
            return null;
        }
        // Searched in the current list on every call, so a coupon removed from the list stops
        // counting toward getQuota and getPayable.
        for (Coupon coupon : manager().getCouponList().getCoupons()) {
            if (couponId.equals(coupon.id)) {
                return coupon;
            }
        }
        return null;
    }

    public boolean hasCoupon() {
        return getCoupon() != null;
    }

    public int getQuota() {
        Coupon coupon = getCoupon();
        return coupon == null ? 0 : coupon.quota;
    }

    /**
     * Whether the order can be paid with the channel: it must be in the config; the balance must
     * cover the money (an unknown balance, -1, is fetched when picked); a channel with fixed
     * amounts must offer the money, or a larger one when the order takes an excess.
     */
    public boolean supports(String id) {
        PayChannel channel = manager().getPayConfig().findChannel(id);
        if (channel == null || !ChannelStatus.isSupported(id)) {
            return false;
        }
        if ("0".equals(id)) {
            double balance = manager().getMoney();
            // A known balance below the money is refused, e.g. 5.0 for an order of 6.
            return balance == -1.0 || balance >= money;
        }
        if (!channel.handyMoneys().isEmpty()) {
            for (int amount : channel.handyMoneys()) {
                // Given amounts 10 and 30 for money 20: with excess, 30 passes; without it, only
                // an amount of exactly 20 would.
                if (amount == money || (order.supportExcess() && amount >= money)) {
                    return true;
                }
            }
            return false;
        }
        // A channel with no fixed amounts takes any money.
        return true;
    }

    /**
     * Whether the coupon can be used for this order with the channel.
     */
    public boolean accepts(String id, Coupon coupon) {
        // The coupon's minimum is checked against the money before any coupon is taken off, not
        // against getPayable.
        return ChannelStatus.supportsCoupon(id) && coupon.isForChannel(id) && isCouponUsable(money, coupon);
    }

    public boolean isCouponUsable(int amount, Coupon coupon) {
        // The minimum is inclusive: minRecharge 10 allows an amount of 10.
        return amount >= coupon.minRecharge;
    }

    /**
     * The channel offers fixed amounts to choose from.
     */
    public boolean hasChoices() {
        PayChannel channel = getChannel();
        return channel != null && !channel.handyMoneys().isEmpty();
    }

    /**
     * The pay state of the order: the code of the running recharge's status.
     */
    public int getState() {
        // Read from the manager's running recharge, not kept here, so every OrderInfo reports the
        // same state.
        return manager().getRechargeStatus().code;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setServerOrder(String serverOrder) {
        this.serverOrder = serverOrder;
    }

    /**
     * The id the order is stored under: the server's order id, else the order number.
     */
    public String getId() {
        // TextUtils.isEmpty treats null and "" alike, so an empty server id falls back to orderNo,
        // which may itself be null.
        return TextUtils.isEmpty(serverOrder) ? orderNo : serverOrder;
    }

    /**
     * The order was posted and got an id.
     */
    public boolean isValid() {
        // True once either the server order or the order number is non-empty.
        return !TextUtils.isEmpty(getId());
    }

    /**
     * Every channel here numbers its order with the game's mark, so no number is fetched.
     */
    public boolean needsOrderNo() {
        return false;
    }

    public OrderNoSource getOrderNoSource() {
        return null;
    }

    public String getExtra() {
        return order.passthrough;
    }

    /**
     * A stored order that the real-name check stopped is marked again once the user is verified.
     */
    public boolean needsVerify() {
        return isValid();
    }

    public OrderHistory getHistory() {
        return manager().getHistoryCache();
    }

    /**
     * Fetches an order number for a mark.
     */
    public interface OrderNoSource {
        void fetch(String mark, String extra, Callback<String> callback);
    }

    @NonNull
    @Override
    public String toString() {
        return "OrderInfo{channel='" + channelId + "', money=" + money + ", coupon='" + couponId
                + "', orderNo='" + orderNo + "', serverOrder='" + serverOrder + "', params=" + params + '}';
    }
}
