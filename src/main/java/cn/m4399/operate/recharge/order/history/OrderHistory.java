package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ConfigModel;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.RechargeManager;

/**
 * The orders of one user, kept in {@link OrderDatabase} for the given lifetime (hours).
 */
public class OrderHistory {
    private static final String DB_NAME = "m4399_pay_orders.db";
    /**
     * Status codes as stored: 0 paid, 1 cancelled, 2 processing, 3 failed.
     */
    static final int STATUS_CANCELLED = 1;
    static final int STATUS_PROCESSING = 2;
    static final int STATUS_FAILED = 3;

    final OrderDatabase database;

    public OrderHistory(String userId, int lifetimeHours) {
        // Hours become milliseconds in long arithmetic so the product can't overflow, then the
        // result is capped. E.g. 24 h is 86,400,000 ms. From 597 h on, the value is
        // Integer.MAX_VALUE.
        this(new OrderDatabase(DB_NAME, tableOf(userId),
                (int) Math.min(lifetimeHours * 3600000L, Integer.MAX_VALUE)));
    }

    OrderHistory(OrderDatabase database) {
        this.database = database;
    }

    // One table a user; the name keeps only letters, digits and '_'.
    private static String tableOf(String userId) {
        // A null id becomes "null". Ids differing only in other characters share a table, e.g.
        // "a.b" and "a-b" both map to orders_a_b.
        return "orders_" + String.valueOf(userId).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * Stores a newly posted order with the state it has now, not yet delivered.
     */
    public void addOrder(OrderInfo order) {
        UserInfo user = ActivityStack.getInstance().getUser();
        ConfigModel config = ActivityStack.getInstance().getConfig();

        OrderDbModel model = new OrderDbModel(order.order.money(), order.getMark());
        model.commodity = order.order.commodity();
        model.passthrough = order.getPassThrough();
        model.supportExcess = order.order.supportExcess();
        model.setUser(user.userId, user.userName, user.server);
        model.gameName = config.basic.name;
        model.gameUnion = RechargeManager.getInstance().getPayConfig().gameUnion;
        model.setChannel(order.getChannelId());
        model.setPayment(order.getId(), order.getMoney(), order.getCouponId(),
                order.hasCoupon() ? order.getCoupon().name : "", order.getQuota());
        // Epoch milliseconds as text. The history page parses it back with Long.parseLong.
        model.createAt = String.valueOf(System.currentTimeMillis());
        // An order whose result is not known yet is stored as processing, so it is inquired later.
        model.status = order.getState() == RechargeManager.STATUS_PROCESSING ? STATUS_PROCESSING : order.getState();
        model.deliverState = OrderDbModel.DELIVER_NONE;
        database.insertOrder(model);
    }

    /**
     * Stores the order's current state; a delivered order stays delivered.
     */
    public void update(OrderInfo order) {
        int deliverState = OrderDbModel.DELIVER_NONE;
        // Looks up the stored delivery state by mark, then by pay id. With no match the state is
        // DELIVER_NONE, and with several matches the last one wins.
        for (OrderDbModel model : database.queryByMark(order.getMark())) {
            if (model.payId().equals(order.getId())) {
                deliverState = model.deliverState;
            }
        }
        database.updateStatus(order.getId(), order.getState(), deliverState);
    }

    /**
     * Marks the order with this id cancelled.
     */
    public void updateById(String id) {
        // The delivery state is reset to none as well.
        database.updateStatus(id, STATUS_CANCELLED, OrderDbModel.DELIVER_NONE);
    }

    /**
     * Marks failed the stored orders of this mark, money and pass-through, so none is delivered.
     */
    public void updateState(String mark, int money, String passThrough) {
        for (OrderDbModel model : database.queryByMark(mark)) {
            // String.valueOf lets a null pass-through on both sides compare equal.
            if (model.money == money && String.valueOf(model.passthrough).equals(String.valueOf(passThrough))) {
                // Delivery state is kept as stored.
                database.updateStatus(model.payId(), STATUS_FAILED, model.deliverState);
            }
        }
    }

    /**
     * All orders, newest first.
     */
    OrderDbModel[] getAll() {
        return database.queryAll();
    }

    /**
     * Orders paid or still processing that were not delivered yet.
     */
    OrderDbModel[] getUndelivered() {
        // Matches are packed to the front of the queried array, then copied out, so
        // queryRetryable's order is kept.
        OrderDbModel[] retryable = database.queryRetryable();
        int count = 0;
        for (OrderDbModel model : retryable) {
            if (model.deliverState == OrderDbModel.DELIVER_NONE) {
                retryable[count++] = model;
            }
        }
        OrderDbModel[] result = new OrderDbModel[count];
        System.arraycopy(retryable, 0, result, 0, count);
        return result;
    }

    /**
     * The in-memory row is updated too, so the caller's copy agrees with the store.
     */
    void setState(OrderDbModel model, int status, int deliverState) {
        model.status = status;
        model.deliverState = deliverState;
        database.updateStatus(model.payId(), status, deliverState);
    }
}
