package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * resultMsg may be null, so implementations must check it before use.
 */
public interface OpeResultListener extends ResultCallback {
    /**
     * Return to the operation result.
     *
     * @param resultCode the result code.
     * @param resultMsg  the result message.
     */
    void onResult(int resultCode, @Nullable String resultMsg);
}
