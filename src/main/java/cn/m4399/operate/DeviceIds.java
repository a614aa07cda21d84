package cn.m4399.operate;

import android.content.Context;

public class DeviceIds {

    /**
     * Fetch the account id of the current user.
     *
     * @param context To use by application
     * @return Id, or a placeholder of 'f' characters if absent
     */
    @Deprecated
    public static String getAccountId(Context context) {
        return fetchAccountId(context);
    }

    /**
     * Fetch the id of the device which is running the game.
     *
     * @param context To use by application
     * @return Identification for device, or a placeholder of 'f' characters if absent
     */
    @Deprecated
    public static String getDeviceId(Context context) {
        return fetchDeviceId(context);
    }

    /**
     * Falls back to 24 'f' characters when no account is stored or the stored id is empty.
     */
    private static String fetchAccountId(Context context) {
        AccountInfo account = AccountStore.load(context);
        if (account != null && !StringUtils.isEmpty(account.getId())) {
            return account.getId();
        }

        return "ffffffffffffffffffffffff";
    }

    /**
     * A null id and an empty id both give the same 24-character 'f' placeholder, so this never
     * returns null or "".
     */
    private static String fetchDeviceId(Context context) {
        String deviceId = DeviceStore.forContext(context).readDeviceId();
        if (deviceId == null) {
            return "ffffffffffffffffffffffff";
        }
        if (StringUtils.isEmpty(deviceId)) {
            return "ffffffffffffffffffffffff";
        }

        return deviceId;
    }
}
