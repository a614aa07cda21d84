/*
 * Caches the user's account balance and refreshes it over the network when the cache is stale.
 * fetchBalance answers from the cached Balance while it is fresh. Otherwise it clears the cache,
 * posts an "amount" request with the login user's id and token plus the pay config's gameUnion,
 * and stores the parsed Balance on success. The nested Balance parses the response and decides
 * freshness from its amount and expiry time.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OrderParser;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * Provider of balance information.
 */
class BalanceProvider {
    /**
     * Cached balance info
     */
    private Balance balanceInfo = new Balance();

    /**
     * Reads the cache only and never starts a request, so it gives -1.0 when nothing has loaded,
     * after reset, or while a fetch is still pending.
     */
    double getBalance() {
        return balanceInfo.amount;
    }

    void reset() {
        balanceInfo = new Balance();
    }

    void fetchBalance(final Callback<Double> callback) {
        if (!balanceInfo.isFresh()) {
            // Clearing first means a failed request reports the unset amount -1.0 to the callback
            // instead of a stale value.
            balanceInfo = new Balance();
            buildRequest()
                    .executeAsync(Balance.class, new Callback<Balance>() {
                        @Override
                        public void onResult(Response2<Balance> response) {
                            if (response.isSuccess()) {
                                balanceInfo = response.data();
                            }
                            callback.onResult(new Response2<Double>(response, balanceInfo.amount));
                        }
                    });
        } else {
            callback.onResult(new Response2<Double>(Response2.SUCCESS, balanceInfo.amount));
        }
    }

    private HttpRequest2 buildRequest() {
        UserInfo user = ActivityStack.getInstance().getUser();
        return HttpRequest2.post().setUrl("https://pay.portal.example/sdk_pay_notify.php")
                .addBodyParam("ac", "amount")
                .addBodyParam("uid", user.userId)
                .addBodyParam("token", user.token)
                .addBodyParam("game_union", RechargeManager.getInstance().getPayConfig().gameUnion);
    }


    /**
     * Balance info, parsed from the "amount" object of the response.
     */
    static class Balance implements ResponseParser {
        private static final double UNSET_BALANCE = -1.0;
        private static final double ZERO_BALANCE = 0.0;
        private static final long CACHE_TTL_MS = 5 * 60 * 1000L;
        double amount;
        long expireAt;

        Balance() {
            amount = UNSET_BALANCE;
        }

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return code == 200 && new OrderParser()
                    .addValue("success", "stat")
                    .check(body);
        }

        @Override
        public void parseBody(JSONObject body) {
            JSONObject details = body.optJSONObject("amount");
            if (details != null) {
                amount = details.optDouble("u_avallable_amount", UNSET_BALANCE);
                // The value stays fresh for 5 * 60 * 1000 = 300000 ms after parsing.
                expireAt = System.currentTimeMillis() + CACHE_TTL_MS;
            } else {
                // A body without an "amount" object gives a zero balance but leaves expireAt at 0,
                // so it is never fresh and the next fetch asks again.
                amount = ZERO_BALANCE;
            }
        }

        public boolean isFresh() {
            // A missing "u_avallable_amount" key parses to -1.0, so that result is never fresh,
            // even within the five minutes.
            return amount != UNSET_BALANCE && System.currentTimeMillis() < expireAt;
        }
    }
}
