package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the ByteDance ad SDK's ad manager. Callers only hold it; the stand-in serves no ads.
 */
public class TTAdManager {

    TTAdManager() {
    }
}
