/*
 * Persists the id of the most recent payment channel under one fixed PrefsStore key; reading
 * returns the given default when nothing is stored.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.PrefsStore;

public class ChannelPrefs {
    private static final String LATEST_CHANNEL_KEY = "PayPref.KEY_LATEST_CHANNEL";

    public static String getLatestChannel(String defaultChannel) {
        return PrefsStore.loadString(LATEST_CHANNEL_KEY, defaultChannel);
    }

    public static void saveLatestChannel(String id) {
        PrefsStore.saveString(LATEST_CHANNEL_KEY, id);
    }
}
