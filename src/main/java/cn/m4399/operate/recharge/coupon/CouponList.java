/*
 * Keeps the user's usable coupons for the amount being paid. fetchNewPay posts the device, login
 * state and amount, and parses the answer through CouponsResponse. On success it replaces the held
 * list with the output of select, which keeps only usable coupons and sorts them. getCoupons,
 * hasCoupons and filter then read that list. A failed request leaves the previous list in place.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OrderParser;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's coupons for the amount of the order being paid.
 */
public class CouponList {
    private static final String NEW_PAY_URL = "https://m.sdkapi.example/openapiv2/coupon-newPay.html";

    /**
     * Replaced as a whole by fetchNewPay; it starts empty, so hasCoupons is false before any
     * fetch.
     */
    private List<Coupon> coupons = new ArrayList<>();

    /**
     * Fetches the coupons for the amount; the list is replaced only on success.
     */
    public void fetchNewPay(final int money, final Callback<Void> callback) {
        HttpRequest2.post().setUrl(NEW_PAY_URL)
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam("state", ActivityStack.getInstance().getUser().state)
                .addBodyParam("money", String.valueOf(money))
                .executeAsync(CouponsResponse.class, new Callback<CouponsResponse>() {
                    @Override
                    public void onResult(Response2<CouponsResponse> response) {
                        if (response.isSuccess()) {
                            // Expiry is compared in seconds, so the current time in milliseconds
                            // is divided by 1000.
                            coupons = select(response.getData().list, money, System.currentTimeMillis() / 1000);
                        }
                        // The callback runs on success and on failure alike, carrying the outcome
                        // over with no data.
                        callback.onResult(new Response2<Void>(response));
                    }
                });
    }

    /**
     * The coupons the amount reaches that have not expired, the largest quota first, then the one
     * expiring first.
     */
    static List<Coupon> select(List<Coupon> all, int money, long nowSeconds) {
        List<Coupon> usable = new ArrayList<>();
        for (Coupon coupon : all) {
            // Coupon makes minRecharge at least 1, so an amount of 0 matches no coupon.
            if (coupon.quota > 0 && money >= coupon.minRecharge && coupon.expire > nowSeconds) {
                usable.add(coupon);
            }
        }
        Collections.sort(usable, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon left, Coupon right) {
                if (left.quota != right.quota) {
                    return right.quota - left.quota;
                }
                // Example: a quota 10 coupon expiring at 200, a quota 10 coupon expiring at 100
                // and a quota 5 coupon sort as the one expiring at 100, then the one at 200, then
                // the quota 5 one.
                return left.expire == right.expire ? 0 : left.expire < right.expire ? -1 : 1;
            }
        });
        return usable;
    }

    public List<Coupon> getCoupons() {
        // Returns the held list itself, not a copy.
        return coupons;
    }

    public boolean hasCoupons() {
        return !coupons.isEmpty();
    }

    /**
     * A new list of the coupons that pass the test, in list order.
     */
    public List<Coupon> filter(Predicate<Coupon> test) {
        List<Coupon> result = new ArrayList<>();
        for (Coupon coupon : coupons) {
            if (test.test(coupon)) {
                result.add(coupon);
            }
        }
        return result;
    }

    static class CouponsResponse implements ResponseParser {
        final List<Coupon> list = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Success needs code 200 and a result field in the body, as checked by OrderParser.
            return new OrderParser().addValue(200, "code").addExists("result").check(body);
        }

        @Override
        public void parseBody(JSONObject result) {
            JSONArray array = result.optJSONArray("list");
            // A missing list leaves the response empty, and entries that aren't JSON objects are
            // skipped.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    list.add(new Coupon(json));
                }
            }
        }
    }
}
