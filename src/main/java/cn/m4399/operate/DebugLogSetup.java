package cn.m4399.operate;

import android.app.Activity;

/**
 * Turns the SDK's debug logging on or off as the host's OperateConfig asks, once AppContext holds
 * the SDK options.
 */
class DebugLogSetup {

    void apply(Activity activity, boolean enabled) {
        // Logger reads "debug" as a debuggable build; otherwise the SDK's own build type decides.
        Logger.init(ActivityStack.packageName, enabled ? "debug" : AppContext.getOptions().sdkBuildType);
        // The level follows the options' debuggable flag even when enabled is false; the activity
        // is not read.
        Logger.configureLevel(AppContext.getOptions().debuggable);
    }
}
