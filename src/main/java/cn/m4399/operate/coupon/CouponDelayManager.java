package cn.m4399.operate.coupon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

/**
 * The delayed coupon of the signed-in user: the server tells how many seconds remain before it
 * can be received (0: now). clear() forgets it, e.g. at logout.
 */
public class CouponDelayManager {
    private static final String DELAY_URL = "https://m.sdk-api.example/openapiv2/gbcoupon-delay.html";

    private int delay;

    /**
     * Asks the server; an answer with code 200 updates the delay from result.delay. The raw
     * response goes to the callback either way.
     */
    public void fetchStatus(final Callback<HttpResponse2> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        // Requires a signed-in user, because getUser() is used without a check.
        params.put("state", ActivityStack.getInstance().getUser().state);
        HttpRequest2.post().setUrl(DELAY_URL).addBodyParams(params)
                .executeAsync(new Callback<HttpResponse2>() {
                    @Override
                    public void onResult(Response2<HttpResponse2> response) {
                        JSONObject json = response.getData() == null
                                ? null : response.getData().getJsonBody();
                        // A missing body or a code other than 200 keeps the earlier delay.
                        if (json != null && json.optInt("code") == 200) {
                            JSONObject result = json.optJSONObject("result");
                            // A missing result or delay gives 0, and negative values are clamped.
                            // For example, -5 becomes 0.
                            delay = result == null ? 0 : Math.max(result.optInt("delay"), 0);
                        }
                        // Called for every answer after the delay is updated, so the callback can
                        // already read getDelay().
                        callback.onResult(response);
                    }
                });
    }

    /**
     * @return seconds until the coupon can be received, from the last answer
     */
    public int getDelay() {
        return delay;
    }

    public void clear() {
        delay = 0;
    }
}
