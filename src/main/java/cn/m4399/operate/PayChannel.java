package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One pay channel of the pay config, parsed from its entry under "channels" (the key is the id).
 */
public class PayChannel {
    /**
     * Polls of the inquiry page when the config gives none.
     */
    private static final int DEFAULT_INQUIRY_POLLS = 10;

    public final String id;
    public final String name;
    public final String shortName;
    public final String iconUrl;
    public final int rank;
    // The badge shown beside the channel in the selector, e.g. a discount.
    public final String introduction;
    // The help text of the channel on the help page.
    public final String intro;
    // The channel is under maintenance.
    public final boolean inMt;
    public final String maintainMessage;
    // How many times the inquiry page polls the order state.
    public final int inquiryDuration;
    private final boolean hideOriginPrice;
    private final List<Integer> handyMoneys = new ArrayList<>();

    /**
     * json must be non-null; the id comes from the channel's key, not from the object.
     */
    public PayChannel(String id, JSONObject json) {
        this.id = id;
        name = json.optString("name");
        // A missing short_name falls back to the name.
        shortName = json.optString("short_name", name);
        iconUrl = json.optString("icon");
        rank = json.optInt("rank");
        introduction = json.optString("badge");
        intro = json.optString("intro");
        // Only 1 means maintenance; a missing key or any other value means open.
        inMt = json.optInt("maintain", 0) == 1;
        maintainMessage = json.optString("maintain_msg");
        // A missing key gives the default of 10 polls.
        inquiryDuration = json.optInt("inquiry_polls", DEFAULT_INQUIRY_POLLS);
        hideOriginPrice = json.optInt("hide_origin_price", 0) == 1;
        JSONArray moneys = json.optJSONArray("handy_money");
        if (moneys != null) {
            for (int i = 0; i < moneys.length(); i++) {
                // An entry that is not a number becomes an amount of 0 rather than being skipped.
                handyMoneys.add(moneys.optInt(i));
            }
        }
    }

    /**
     * True when the struck-through original price is not shown for an order with a coupon.
     */
    public boolean hidesOriginPrice() {
        return hideOriginPrice;
    }

    /**
     * The amounts offered on the card page.
     */
    public List<Integer> handyMoneys() {
        // The channel's own list is returned, so a caller's change alters this channel.
        return handyMoneys;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayChannel{id='" + id + "', name='" + name + "', rank=" + rank + ", inMt=" + inMt + '}';
    }
}
