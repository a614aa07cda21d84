/*
 * Two-value result callback; AuthRequest treats code 0 as success, else failure.
 */
package com.unicom.xiaowo.account.shield.network;

public interface StatusCallback {

    void onResult(int code, String result);
}
