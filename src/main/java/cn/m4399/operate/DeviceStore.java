package cn.m4399.operate;

import android.content.Context;

/**
 * Reads the persistent device id that UdidManager keeps (made on first use).
 */
final class DeviceStore {
    private static final UdidManager udidManager = new UdidManager();

    private DeviceStore() {
    }

    /**
     * The context is not read. Every store shares one static UdidManager, so all see the same id.
     */
    static DeviceStore forContext(Context context) {
        return new DeviceStore();
    }

    String readDeviceId() {
        return udidManager.getUdid();
    }
}
