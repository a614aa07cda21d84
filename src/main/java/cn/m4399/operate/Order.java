package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * A recharge order from the game: the amount in yuan and the game's own order mark, optionally a
 * commodity name and a value handed back unchanged after payment.
 * e.g. {@code new Order(6, "order-0001").commodity("60 gems")}.
 */
public class Order {
    /**
     * A mark is at most this long, and only made of MARK_CHARSETS.
     */
    public static final int MARK_MAX_LENGTH = 32;
    /**
     * Includes '_', '-' and '|'; any other character, a space included, is not allowed.
     */
    public static final String MARK_CHARSETS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-|";

    /**
     * Whole yuan. The fields are public, so the chained methods are not the only way to set them.
     */
    public int money;
    public String mark;
    public String commodity;
    public String passthrough;
    public boolean supportExcess;

    public Order(int money, String mark) {
        this.money = money;
        // A null mark becomes "", so mark() never returns null; length and characters are not
        // checked here.
        this.mark = mark == null ? "" : mark;
    }

    public Order commodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public Order passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    /**
     * Lets the user pay more than the amount; the excess is delivered as game currency.
     */
    public Order supportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    /**
     * Null and "" both count as no commodity, so OrderInfo.getCommodity falls back to the currency
     * name.
     */
    public boolean hasCommodity() {
        return !TextUtils.isEmpty(commodity);
    }

    @NonNull
    @Override
    public String toString() {
        return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity
                + "', passthrough='" + passthrough + "', supportExcess=" + supportExcess + '}';
    }
}
