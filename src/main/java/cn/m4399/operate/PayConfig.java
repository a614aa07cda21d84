/*
 * Parses the payment section of a server response: currency, order lifetime, contact and
 * test-recharge settings, and the supported pay channels ordered by rank. isSuccess decides
 * whether a body is usable, parseBody fills the fields, and the lookups then read the sorted
 * channel list.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PayConfig implements ResponseParser {
    public Currency currency;
    public int orderLifetime;
    public String gameUnion;
    public String customerTel;
    public boolean bzTestSwitched;
    public String bzTestUrl;
    // The channel an order starts with: the first one by rank.
    public String defaultChannel;

    private final List<PayChannel> channels = new ArrayList<>();

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        // Delegates the check to an OrderParser told that "result" and "pay" must exist.
        return new OrderParser().addExists("result", "pay")
                .check(body);
    }

    public boolean hasNoChannels() {
        return channels.size() == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayConfig {" + "\n\tcurrency=" + currency + "\n\torderLifetime=" + orderLifetime
                + "\n\tbzTestSwitched=" + bzTestSwitched + "\n\tbzTestUrl=" + bzTestUrl
                + "\n\tchannelList=" + TextUtils.join("\n\t", channels) + "\n\t}";
    }

    @Override
    public void parseBody(JSONObject body) {
        // parseBody expects "pay" to exist, as isSuccess checks; without it pay is null and the
        // optInt calls below throw NullPointerException.
        JSONObject pay = body.optJSONObject("pay");
        currency = new Currency(pay);
        // Defaults to 48 when the key is absent.
        orderLifetime = pay.optInt("pay_order_lifetime", 48);
        gameUnion = pay.optString("game_union");
        customerTel = pay.optString("customer_tel");
        bzTestSwitched = pay.optInt("virtual_recharge_switch", 0) == 1;
        bzTestUrl = pay.optString("virtual_recharge_url");
        // Channels
        JSONObject jsonChannels = pay.optJSONObject("channels");
        if (jsonChannels != null) {
            Iterator<String> keys = jsonChannels.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject jsonChannel = jsonChannels.optJSONObject(key);
                // Keeps only keys that ChannelStatus supports and whose value is a JSON object;
                // other entries are skipped.
                if (ChannelStatus.isSupported(key) && jsonChannel != null) {
                    channels.add(new PayChannel(key, jsonChannel));
                }
            }
            // Sorts by ascending rank: ranks 3, 1, 2 come out 1, 2, 3.
            Collections.sort(channels, new Comparator<PayChannel>() {
                @Override
                public int compare(PayChannel o1, PayChannel o2) {
                    return o1.rank - o2.rank;
                }
            });
        }
        // null when no channel survived the filter or "channels" was absent.
        defaultChannel = channels.isEmpty() ? null : channels.get(0).id;
    }

    /**
     * Linear search by id; returns null when none matches.
     */
    public PayChannel findChannel(String id) {
        for (PayChannel channel : channels) {
            if (channel.id.equals(id)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The channels with a help text, for the help page.
     */
    public List<PayChannel> getHelpChannels() {
        // Builds a new list on each call, so changing it leaves the channel list untouched.
        List<PayChannel> helps = new ArrayList<>();
        for (PayChannel channel : channels) {
            if (!TextUtils.isEmpty(channel.intro)) {
                helps.add(channel);
            }
        }
        return helps;
    }

    /**
     * Returns the internal list itself, so changes by a caller alter this config.
     */
    public List<PayChannel> getChannels() {
        return channels;
    }
}
