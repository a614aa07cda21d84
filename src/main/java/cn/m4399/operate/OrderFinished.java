/*
 * Holds a completed order's extra details on top of Order and works out what to deliver to the
 * player. Accessors return the stored fields, and hasCoupon treats a non-empty coupon name as a
 * coupon. conclude combines these with the inherited money, commodity and supportExcess to produce
 * the goods text and the in-game currency amount.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

/**
 * OrderFinished
 */
public class OrderFinished extends Order {
    protected String userIdValue;
    protected String userNameValue;
    protected String serverIdValue;
    protected boolean cardFlag;
    /**
     * Amount actually paid; conclude compares it with money to find the excess.
     */
    protected int payableAmount;
    protected String payIdValue;
    protected String couponNameValue;
    protected int couponAmountValue;
    protected String cyNameValue;
    /**
     * Multiplier that conclude applies to payable, money, excess and coupon amount to get in-game
     * currency.
     */
    protected int cyRateValue;

    public OrderFinished(int money, String mark) {
        super(money, mark);
    }

    /**
     * conclude the order
     *
     * @return key: order's goods literal, value: in-game currency
     */
    public Pair<String, Integer> conclude() {
        // Stays empty unless a commodity is set.
        String goods = "";
        int deliveryCurrency;

        boolean hasCoupon = hasCoupon();
        if (supportExcess) {
            // Clamped at 0, so paying less than money never yields negative currency.
            int excess = Math.max(payableAmount - money, 0);
            if (hasCommodity()) {
                goods = commodity;
                // Example: payable 100, money 60 and rate 10 give excess 40 and 400 currency; a
                // coupon of 5 with cardFlag set adds 50, for 450.
                deliveryCurrency = hasCoupon && cardFlag
                        ? cyRateValue * excess + cyRateValue * couponAmountValue
                        : cyRateValue * excess;
            } else {
                // Without a commodity the whole payable converts: 100 at rate 10 gives 1000, plus
                // coupon times rate when cardFlag is set.
                deliveryCurrency = hasCoupon && cardFlag
                        ? cyRateValue * payableAmount + cyRateValue * couponAmountValue
                        : cyRateValue * payableAmount;
            }
        } else {
            if (hasCommodity()) {
                goods = commodity;
                // Without excess support a commodity purchase delivers only the goods and no
                // currency.
                deliveryCurrency = 0;
            } else {
                // Example: money 60 at rate 10 gives 600; payable and coupon play no part here.
                deliveryCurrency = cyRateValue * money;
            }
        }
        return new Pair<>(goods, deliveryCurrency);
    }

    /**
     * the coupon's value
     */
    public int couponAmount() {
        return couponAmountValue;
    }

    /**
     * the coupon's name
     */
    public String couponName() {
        return couponNameValue;
    }

    /**
     * the in-game currency's name
     */
    public String cyName() {
        return cyNameValue;
    }

    /**
     * the exchange rate for 4399 coins to in-game currency
     */
    public int cyRate() {
        return cyRateValue;
    }

    /**
     * A null or empty coupon name counts as no coupon, which also turns off the coupon bonus in
     * conclude.
     */
    public boolean hasCoupon() {
        return !TextUtils.isEmpty(couponNameValue);
    }

    /**
     * the generated order's id
     */
    public String payId() {
        return payIdValue;
    }

    /**
     * the amount to pay
     */
    public int payable() {
        return payableAmount;
    }

    /**
     * the server's id to which the user selected to enter game.
     */
    public String serverId() {
        return serverIdValue;
    }

    /**
     * the user's id
     */
    public String userId() {
        return userIdValue;
    }

    /**
     * the user's name
     */
    public String userName() {
        return userNameValue;
    }

    @Override
    public
    @NonNull
    String toString() {
        return "OrderFinished{" +
                "mUserId='" + userIdValue + '\'' +
                ", mUserName='" + userNameValue + '\'' +
                ", mServerId='" + serverIdValue + '\'' +
                ", mIsCard=" + cardFlag +
                ", mPayable=" + payableAmount +
                ", mPayId='" + payIdValue + '\'' +
                ", mCouponName='" + couponNameValue + '\'' +
                ", mCouponAmount=" + couponAmountValue +
                ", mCyName='" + cyNameValue + '\'' +
                ", mCyRate=" + cyRateValue +
                ", mMoney=" + money +
                ", mMark='" + mark + '\'' +
                ", mCommodity='" + commodity + '\'' +
                ", mPassthrough='" + passthrough + '\'' +
                ", mSupportExcess=" + supportExcess +
                "} ";
    }
}
