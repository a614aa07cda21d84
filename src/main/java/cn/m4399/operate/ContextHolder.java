package cn.m4399.operate;

import android.content.Context;

/**
 * Gives the application context to code that has none at hand.
 */
final class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();
    Context context;

    static ContextHolder getInstance() {
        // The context is filled lazily and never replaced once non-null. If AppContext gives null,
        // the next call tries again.
        if (instance.context == null) {
            instance.context = AppContext.getContext();
        }
        return instance;
    }
}
