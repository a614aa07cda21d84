package cn.m4399.operate.recharge.coupon;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A coupon of the user: it takes quota yuan off an order of at least minRecharge yuan, paid with
 * one of its channels (any channel when it names none), until it expires.
 */
public class Coupon {
    public final String id;
    public final String name;
    public final int quota;
    public final int minRecharge;
    // Expiry time in seconds.
    public final long expire;
    // Shows the coupon's tag icon when chosen.
    public final boolean iconVisible;
    final Set<String> channels = new HashSet<>();

    public Coupon(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        quota = json.optInt("quota");
        // A missing, zero or negative minimum counts as 1 yuan, e.g. 0 becomes 1.
        minRecharge = Math.max(json.optInt("min_recharge"), 1);
        expire = json.optLong("expire");
        // Only the value 1 shows the icon. A missing field reads as 0, so the icon stays hidden.
        iconVisible = json.optInt("icon", 0) == 1;
        JSONArray ids = json.optJSONArray("channels");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                channels.add(ids.optString(i));
            }
        }
    }

    public boolean isForChannel(String channelId) {
        // An empty set puts no limit on the channel.
        return channels.isEmpty() || channels.contains(channelId);
    }

    @NonNull
    @Override
    public String toString() {
        return "Coupon{id='" + id + "', quota=" + quota + ", minRecharge=" + minRecharge + ", expire=" + expire + '}';
    }
}
