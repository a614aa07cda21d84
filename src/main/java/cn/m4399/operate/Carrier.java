package cn.m4399.operate;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The mobile carrier of the SIM, read from its operator code (MCC + MNC), with the logo, service
 * title and privacy protocol its one-key login page shows.
 */
public enum Carrier {
    Mobile("mobile", "46000", "46002", "46004", "46007", "46008"),
    Unicom("unicom", "46001", "46006", "46009"),
    Telecom("telecom", "46003", "46005", "46011"),
    /**
     * Unknown has no codes, so only the fallback at the end of detect returns it.
     */
    Unknown("unknown");

    private final String resName;
    private final String[] operators;

    Carrier(String resName, String... operators) {
        this.resName = resName;
        this.operators = operators;
    }

    /**
     * Unknown without a SIM, or when the code is none of the three carriers'.
     */
    public static Carrier detect() {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, getSimOperator may give an empty string, and that matches no code.
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator != null) {
            for (Carrier carrier : values()) {
                for (String code : carrier.operators) {
                    if (code.equals(operator)) {
                        return carrier;
                    }
                }
            }
        }
        return Unknown;
    }

    public int getLogoResId() {
        // Example: Unicom looks up "m4399_ope_carrier_logo_unicom", and Unknown looks up the
        // "_unknown" name.
        return ResUtils.drawable("m4399_ope_carrier_logo_" + resName);
    }

    public int getSpTitleResId() {
        return ResUtils.stringId("m4399_ope_carrier_title_" + resName);
    }

    public int getPrivacyProtocolResId() {
        return ResUtils.stringId("m4399_ope_carrier_protocol_" + resName);
    }
}
