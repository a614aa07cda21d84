/*
 * Checks CouponList.select for an amount of 50 at time NOW. Coupons whose min_recharge is above
 * the amount are dropped, and so are coupons whose expire is before NOW; a min_recharge equal to
 * 50 is kept. As the expected order shows, the higher quota comes first, and at an equal quota of
 * 5 the earlier expiry (NOW + 10) comes first.
 */
package cn.m4399.operate.recharge.coupon;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CouponListTest {
    private static final long NOW = 1000000;

    private static Coupon coupon(String id, int quota, int min, long expire) throws Exception {
        // Builds each coupon from JSON with the keys id, quota, min_recharge and expire.
        return new Coupon(new JSONObject().put("id", id).put("quota", quota).put("min_recharge", min).put("expire", expire));
    }

    @Test
    public void keepsCouponsTheAmountReachesBestFirst() throws Exception {
        List<Coupon> picked = CouponList.select(Arrays.asList(
                coupon("small", 2, 10, NOW + 50),
                coupon("too-high", 20, 100, NOW + 50),
                coupon("expired", 9, 10, NOW - 1),
                coupon("big-late", 5, 30, NOW + 90),
                coupon("big-soon", 5, 50, NOW + 10)), 50, NOW);

        assertEquals(3, picked.size());
        assertEquals("big-soon", picked.get(0).id);
        assertEquals("big-late", picked.get(1).id);
        assertEquals("small", picked.get(2).id);
    }
}
