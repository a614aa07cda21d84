package cn.m4399.operate;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What the SDK knows of each pay channel id, whatever the server config says.
 */
public class ChannelStatus {
    // Every channel a provider exists for (see BasePayProvider).
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "0", "39", "54", "77", "126", "136", "222", "160", "161", "162", "163"));
    // Carrier cards: the page they open is itself the inquiry address.
    private static final Set<String> INQUIRY = new HashSet<>(Arrays.asList("161", "162", "163"));

    /**
     * The match is on the exact string, so "039" and " 39" are not supported.
     */
    public static boolean isSupported(String id) {
        return SUPPORTED.contains(id);
    }

    public static boolean isValid(String id) {
        return !TextUtils.isEmpty(id) && isSupported(id);
    }

    public static boolean isInquiryChannel(String id) {
        // Every inquiry channel is also in SUPPORTED.
        return INQUIRY.contains(id);
    }

    /**
     * Coupons apply to every channel but the account balance ("0").
     */
    public static boolean supportsCoupon(String id) {
        // "0" is excluded here even though it is a supported channel.
        return isSupported(id) && !"0".equals(id);
    }
}
