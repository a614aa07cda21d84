/*
 * Gives the platform API level and a label for the kind of active network.
 */
package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Facts about the system the SDK runs on.
 */
public class SdkInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final int sdkVersion = sdkInt;

    /**
     * "WIFI", "2G", "3G", "4G", "5G", "MOBILE" for another cellular type, or "" when offline.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline and give "".
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        // Any other connection, such as ethernet, gives the platform's own type name rather than
        // one of the labels below.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return info.getTypeName();
        // Maps cellular subtypes to generations; for example, NETWORK_TYPE_LTE gives "4G".
        // Subtypes not listed, such as GSM or an unknown one, fall to "MOBILE".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }
}
