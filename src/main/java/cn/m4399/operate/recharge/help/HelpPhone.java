package cn.m4399.operate.recharge.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.recharge.RechargeManager;

/**
 * The phone number to get help with recharging. The {@link HelpFragment}
 * shows this phone number to be clicked.
 */
public class HelpPhone {
    /**
     * Dial the help number.
     *
     * @param activity Activity
     */
    public static void dial(Activity activity) {
        // The raw number keeps its commas here, so the dialer gets them too, unlike the displayed
        // text.
        String phoneNumber = String.format("tel:%s", getTelNumber());

        // ACTION_DIAL only fills in the dialer, so no call permission is needed; launching goes
        // through Toaster2.
        Toaster2.startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber)));
    }

    /**
     * Get the help phone number.
     *
     * @return The raw number, whose parts are separated by commas
     */
    private static String getTelNumber() {

        return RechargeManager.getInstance().getPayConfig().customerTel;
    }

    /**
     * Generate the help phone number to display.
     *
     * @return The number with each comma replaced by the forwarding text
     */
    public static String getDisplayTel() {
        // Each comma becomes the forwarding text, so "a,b" shows as a, then the forwarding
        // wording, then b. A null helpTel fails here.
        return getTelNumber().replace(",", ResUtils.getString(ResUtils.getStringId("m4399_pay_help_tel_forwarding")));
    }
}
