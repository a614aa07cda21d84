/*
 * Public SDK entry point, held as a singleton. initSdk configures and starts OperateCenter once,
 * and its init listener sets sdkReady when activation is enabled in config. Every feature method
 * checks sdkReady and does nothing, or returns false, until then. activate runs the activation
 * flow at most once and stores the code and message that InitFinishedRunnable later reports; until
 * that flow calls back, the defaults 0 and "unknown" are reported instead.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

public class SdkEntry {
    private static final AtomicBoolean initCalled = new AtomicBoolean(false);
    /**
     * Package-visible so InitListenerAdapter can set it; nothing in this class sets it back to
     * false.
     */
    static final AtomicBoolean sdkReady = new AtomicBoolean(false);
    /**
     * Claimed by the first permitted activate call and never reset, so activation cannot run a
     * second time.
     */
    private static final AtomicBoolean activationRequested = new AtomicBoolean(false);

    int activationCode = 0;
    String activationMessage = "unknown";

    @NonNull
    public static SdkEntry getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily, and class initialization makes that creation thread-safe.
     */
    static class SingletonHolder {
        private static final SdkEntry instance = new SdkEntry();
    }

    /**
     * Runs the activation flow at most once and reports the outcome to the callback.
     */
    public void activate(@NonNull Activity activity, @Nullable final Callback<Void> callback) {
        // canActivate is checked before compareAndSet, so a call made while activation is disabled
        // does not use up the single attempt.
        if (canActivate() && activationRequested.compareAndSet(false, true)) {
            ActivationManager.start(activity, new ActivationManager.ActivationCallback() {

                @Override
                public void onActivation(int code, @NonNull String message) {
                    activationCode = code;
                    activationMessage = message;
                    if (callback != null) {
                        // SUCCESS is reported whatever the code is; the code itself is only
                        // stored.
                        callback.onResult(Response2.SUCCESS);
                    }
                }
            });
        } else if (callback != null) {
            // Reports FAILURE when activation is disabled or was already requested; with a null
            // callback nothing is reported.
            callback.onResult(Response2.FAILURE);
        }
    }

    final boolean canActivate() {
        // Returns false when no config is loaded yet, or when the dujia section is absent or
        // disabled.
        ConfigModel config = ActivityStack.getInstance().getConfig();
        return config != null && config.dujia != null && config.dujia.enabled;
    }

    public void openActivityDetail(@NonNull Activity activity, @NonNull String activityId) {
        // Before the SDK is ready, this call does nothing and reports nothing to the caller.
        if (sdkReady.get()) {
            DujiaActivityManager.getInstance().openActivity(activity, activityId);
        }
    }

    public void useActivityCode(
            @NonNull String activityId, @NonNull String code, @Nullable OpeResultListener listener) {
        if (sdkReady.get()) {
            DujiaActivityManager.getInstance().checkActivityCode(activityId, code, listener);
        }
    }

    public boolean hasActivities() {
        return sdkReady.get() && DujiaActivityManager.getInstance().hasActivities();
    }

    public void openGameDetail(@NonNull Activity activity) {
        if (sdkReady.get()) {
            OperateCenter.getInstance().showGameDetail(activity);
        }
    }

    public boolean isGiftEnabled() {
        return sdkReady.get() && GiftCodeManager.getInstance().isEnabled();
    }

    public boolean hasGifts() {
        return sdkReady.get() && GiftCodeManager.getInstance().hasGifts();
    }

    public void openGiftDetail(@NonNull Activity activity, @NonNull String giftId) {
        if (sdkReady.get()) {
            GiftCodeManager.getInstance().openGift(activity, giftId);
        }
    }

    public void useGiftCode(@NonNull String giftId, @NonNull String code, @Nullable OpeResultListener listener) {
        if (sdkReady.get()) {
            GiftCodeManager.getInstance().checkGiftCode(giftId, code, listener);
        }
    }

    /**
     * Initializes the SDK once; later calls are ignored.
     */
    public void initSdk(@NonNull Activity activity, @NonNull OperateConfig operateConfig,
                        @Nullable ExclusiveAgent.OnInitGlobalListener initCallback) {
        // The flag is set before init runs, so a later call is ignored even if this init does not
        // succeed.
        if (initCalled.compareAndSet(false, true)) {
            final OperateCenter sdk = OperateCenter.getInstance();
            sdk.setConfig(operateConfig);

            // The adapter gets this entry, the caller's listener (which may be null) and the
            // activity it later uses to post to the UI thread.
            sdk.init(activity, new InitListenerAdapter(this, initCallback, activity));
            // The launch event is reported right after init is called, without waiting for its
            // listener.
            StatsReporter.report("APP_DID_FINISH_LAUNCHING");
        }
    }

    public boolean isActivityEnabled() {
        return sdkReady.get() && DujiaActivityManager.getInstance().isEnabled();
    }

    public void openGameHub(@NonNull Activity activity) {
        if (sdkReady.get()) {
            EntryPoint.getInstance().show(activity);
        }
    }

    public boolean isGameHubEnabled() {
        return sdkReady.get() && EntryPoint.getInstance().isEnabled();
    }
}
