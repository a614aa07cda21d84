package cn.m4399.operate;

import android.content.Context;

/**
 * Settings kept on this device, in the preferences file "m4399_device_settings".
 */
final class DeviceSettings {
    private static final String NAME = "m4399_device_settings";
    static final String KEY_ACTIVE_PERIOD = "active_period";

    /**
     * The period set for this device as "yyyy-MM-dd&yyyy-MM-dd", or "" when none is set.
     */
    static String getActivePeriod(Context context) {
        // The preferences are read on every call, so a value written since the last call shows at
        // once.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_ACTIVE_PERIOD, "");
    }
}
