package com.alipay.sdk.app;

/**
 * Stand-in for the payment SDK's result status (obfuscated name kept as the callers use it): a
 * status code (a) and its memo (b). Only the status the callers name is here.
 */
public enum n {
    CANCELED(6001, "用户中途取消");

    public final int a;
    public final String b;

    n(int code, String memo) {
        this.a = code;
        this.b = memo;
    }

    /**
     * Returns the status with this code, or null when there is none.
     */
    public static n a(int code) {
        for (n status : values()) {
            if (status.a == code) {
                return status;
            }
        }
        return null;
    }
}
