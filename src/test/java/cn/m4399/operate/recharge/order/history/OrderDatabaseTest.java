/*
 * Exercises OrderDatabase on database files in the Robolectric environment. order() builds a row
 * for user u1 on channel 161 with a given pay id, status and creation time in milliseconds, and
 * derives the mark from the pay id. The first test covers insert, queries by mark and by delivery
 * state, a status update and a delete. The second shows that a new OrderDatabase over the same
 * file drops rows older than the retention it is given.
 */
package cn.m4399.operate.recharge.order.history;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderDatabaseTest {
    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int DAY = 24 * 3600 * 1000;

    @Before
    public void setUp() {
        // The SDK's context, as its init sets it.
        new AppContext.TransitionConfig(RuntimeEnvironment.getApplication());
    }

    private static OrderDbModel order(String payId, int status, long createAt) {
        OrderDbModel model = new OrderDbModel(6, "mark-" + payId);
        model.commodity = "gems";
        model.setUser("u1", "player", "s1");
        model.setChannel("161");
        model.setPayment(payId, 10, "", "", 0);
        model.createAt = String.valueOf(createAt);
        model.status = status;
        return model;
    }

    @Test
    public void storesListsUndeliveredAndDeletesOrders() {
        long now = System.currentTimeMillis();
        // The arguments are file name, table name and retention in ms.
        OrderDatabase db = new OrderDatabase("orders-test.db", "orders_u1", DAY);
        db.insertOrder(order("p1", 0, now - 3000));
        db.insertOrder(order("p2", 2, now - 2000));
        db.insertOrder(order("p3", 3, now - 1000));
        // A second insert of a stored id keeps the first row.
        db.insertOrder(order("p1", 3, now));

        // The rows have statuses 0, 2 and 3; p2 and p3 are listed, newest creation time first.
        OrderDbModel[] undelivered = db.queryUndelivered();
        assertEquals(2, undelivered.length);
        assertEquals("p3", undelivered[0].payId());
        assertEquals("p2", undelivered[1].payId());
        // p1 still has status 0 and "gems" from its first insert.
        assertEquals(0, db.queryByMark("mark-p1")[0].status);
        assertEquals("gems", db.queryByMark("mark-p1")[0].commodity());

        db.updateStatus("p2", 0, OrderDbModel.DELIVER_DONE);
        assertEquals(1, db.queryUndelivered().length);
        // After p2 is marked done, one order is still undelivered, while queryRetryable returns
        // two.
        assertEquals(2, db.queryRetryable().length);

        db.deleteOrder("p1");
        assertEquals(2, db.queryAll().length);
        assertEquals(0, db.queryByMark("mark-p1").length);
    }

    @Test
    public void reopeningDropsOrdersOlderThanTheRetention() {
        long now = System.currentTimeMillis();
        OrderDatabase db = new OrderDatabase("orders-expiry.db", "orders_u2", DAY);
        // Two days old against a one-day retention.
        db.insertOrder(order("old", 2, now - 2L * DAY));
        db.insertOrder(order("new", 2, now));
        assertEquals(2, db.queryAll().length);

        // The first instance still lists both rows; opening the file again is what drops "old".
        OrderDbModel[] kept = new OrderDatabase("orders-expiry.db", "orders_u2", DAY).queryAll();
        assertEquals(1, kept.length);
        assertEquals("new", kept[0].payId());
    }
}
