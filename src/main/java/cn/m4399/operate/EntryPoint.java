/*
 * Single shared instance that opens the game forums route, but only when the enabled flag in the
 * ActivityStack config is set.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * 全局入口。
 */
public class EntryPoint {
    public void show(@NonNull Activity activity) {
        if (!isEnabled()) {
            return;
        }

        new ActionRouter().toGameForums().open(activity);
    }

    public boolean isEnabled() {
        return ActivityStack.getInstance().getConfig().options.enabled;
    }

    private EntryPoint() {
    }

    @NonNull
    public static EntryPoint getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The instance is created when Holder is first loaded, on the first getInstance call.
     */
    static class Holder {
        private static final EntryPoint INSTANCE = new EntryPoint();
    }
}
