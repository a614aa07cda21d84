package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The device as the servers know it. Its udid is made once (from the Android id and a random
 * part) and kept in the app's preferences; the device id sent with requests is that udid unless
 * the game box hands over its own.
 */
public class DeviceInfo {
    public static int sdkVersion = Build.VERSION.SDK_INT;

    private static final String PREFS_NAME = "m4399_ope_device";
    private static final String KEY_UDID = "udid";

    private String udid = "";
    private String deviceId = "";
    private final Map<String, String> properties = new HashMap<>();

    public static DeviceInfo from(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.init(context);
        return info;
    }

    /**
     * Needs AppContext to hold a context. With none, no preferences are touched and the udid stays
     * "".
     */
    public void init() {
        init(AppContext.getContext());
    }

    private void init(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            udid = prefs.getString(KEY_UDID, "");
            // Made only when none is stored, so it stays the same across launches. The random UUID
            // gives two devices with the same Android id different udids.
            if (TextUtils.isEmpty(udid)) {
                udid = Md5Util.md5(androidId(context) + UUID.randomUUID());
                prefs.edit().putString(KEY_UDID, udid).apply();
            }
        }
        // An id set through setDeviceId before init is kept; only an empty one takes the udid.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = udid;
        }
        // Repeated init calls overwrite the same five keys, so the map never grows.
        properties.put("udid", udid);
        properties.put("model", getModel());
        properties.put("name", getDeviceName());
        properties.put("os_version", Build.VERSION.RELEASE);
        properties.put("sdk_int", String.valueOf(sdkVersion));
    }

    @SuppressLint("HardwareIds")
    private static String androidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Some devices report no Android id; "" then leaves the random UUID as the only input.
        return id == null ? "" : id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Replaces the device id, e.g. with the one the game box uses; null or "" is ignored.
     */
    public void setDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            this.deviceId = deviceId;
        }
    }

    public String getDeviceToken() {
        return udid;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * @return the named property, or the device id when the device has no such property
     */
    public String getProperty(String key) {
        // A null key and an unknown key both give the device id.
        String value = key == null ? null : properties.get(key);
        return value == null ? deviceId : value;
    }

    public String getAppKey() {
        return AppContext.getOptions().appId;
    }
}
