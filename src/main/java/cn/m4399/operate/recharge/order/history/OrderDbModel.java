/*
 * Carries one stored order between the database and the history code. fromCursor rebuilds it from
 * a row by column name, and toDbValues flattens it into an array in column order. The setters fill
 * the inherited fields in groups. setChannel also derives the card flag, so every path that sets
 * the channel keeps that flag in step with it.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;

import cn.m4399.operate.Currency;
import cn.m4399.operate.OrderFinished;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One row of {@link OrderDatabase}: a finished order as the host gets it, plus the columns the
 * store keeps for it (channel, coupon id, creation time, pay status and delivery state).
 */
public class OrderDbModel extends OrderFinished {
    /**
     * A row stays DELIVER_NONE until the delivery listener accepts it, then becomes DELIVER_DONE;
     * getUndelivered keeps only DELIVER_NONE rows.
     */
    static final int DELIVER_NONE = 0;
    static final int DELIVER_DONE = 1;
    // Card channels: their coupon adds currency instead of taking money off.
    private static final Set<String> CARD_CHANNELS = new HashSet<>(Arrays.asList("160", "161", "162", "163", "222"));

    String gameName;
    String gameUnion;
    String channelId;
    String couponId;
    /**
     * Creation time as decimal milliseconds since the epoch.
     */
    String createAt;
    /**
     * Uses the codes of OrderHistory: 0 paid, 1 cancelled, 2 processing, 3 failed.
     */
    int status;
    int deliverState;

    OrderDbModel(int money, String mark) {
        super(money, mark);
    }

    void setUser(String userId, String userName, String serverId) {
        userIdValue = userId;
        userNameValue = userName;
        serverIdValue = serverId;
    }

    void setChannel(String channelId) {
        this.channelId = channelId;
        // HashSet.contains(null) is false, so a null channel gives no card flag; "161" sets it,
        // "16" does not.
        cardFlag = CARD_CHANNELS.contains(channelId);
    }

    /**
     * The pay id comes first and the payable amount second; callers must keep this order.
     */
    void setPayment(String payId, int payable, String couponId, String couponName, int couponAmount) {
        payIdValue = payId;
        payableAmount = payable;
        this.couponId = couponId;
        couponNameValue = couponName;
        couponAmountValue = couponAmount;
    }

    void setCurrency(Currency currency) {
        cyNameValue = currency.name;
        cyRateValue = currency.rate;
    }

    /**
     * The values in the order of the table's columns.
     */
    Object[] toDbValues() {
        // The position of each of the 19 values must match the table's column order, so a new
        // column needs a change here and in fromCursor. supportExcess is written as 1 or 0.
        return new Object[]{userIdValue, userNameValue, serverIdValue, gameName, gameUnion, money,
                commodity, mark, passthrough, supportExcess ? 1 : 0, channelId, payableAmount,
                payIdValue, couponId, couponNameValue, couponAmountValue, createAt, status, deliverState};
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing. Going
     * through setChannel re-derives the card flag from the stored channel instead of storing it.
     */
    static OrderDbModel fromCursor(Cursor cursor) {
        OrderDbModel model = new OrderDbModel(
                cursor.getInt(cursor.getColumnIndexOrThrow("money")),
                cursor.getString(cursor.getColumnIndexOrThrow("mark")));
        model.setUser(cursor.getString(cursor.getColumnIndexOrThrow("userId")),
                cursor.getString(cursor.getColumnIndexOrThrow("userName")),
                cursor.getString(cursor.getColumnIndexOrThrow("serverId")));
        model.gameName = cursor.getString(cursor.getColumnIndexOrThrow("gameName"));
        model.gameUnion = cursor.getString(cursor.getColumnIndexOrThrow("gameUnion"));
        model.commodity = cursor.getString(cursor.getColumnIndexOrThrow("commodity"));
        // The column is spelled "passThrough", unlike the field.
        model.passthrough = cursor.getString(cursor.getColumnIndexOrThrow("passThrough"));
        // Only 1 reads as true, matching the 1 or 0 that toDbValues writes.
        model.supportExcess = cursor.getInt(cursor.getColumnIndexOrThrow("supportExcess")) == 1;
        model.setChannel(cursor.getString(cursor.getColumnIndexOrThrow("channelId")));
        model.setPayment(cursor.getString(cursor.getColumnIndexOrThrow("payId")),
                cursor.getInt(cursor.getColumnIndexOrThrow("payable")),
                cursor.getString(cursor.getColumnIndexOrThrow("couponId")),
                cursor.getString(cursor.getColumnIndexOrThrow("couponName")),
                cursor.getInt(cursor.getColumnIndexOrThrow("couponAmount")));
        model.createAt = cursor.getString(cursor.getColumnIndexOrThrow("createAt"));
        model.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        model.deliverState = cursor.getInt(cursor.getColumnIndexOrThrow("deliverState"));
        return model;
    }
}
