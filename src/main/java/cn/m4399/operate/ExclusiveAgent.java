package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Static entry points that forward straight to the SdkEntry singleton. Each public method calls
 * the SdkEntry method shown, with its arguments unchanged.
 */
public class ExclusiveAgent {
    /**
     * 结果码以及提示文本。
     */
    public interface OnInitGlobalListener extends OpeInitedListener {
        /**
         * Extends the plain init callback with an activation result code and a non-null message.
         */
        void onActivationState(int code, @NonNull String msg);
    }

    public static void init(@NonNull Activity activity, @NonNull OperateConfig config,
                            @Nullable OnInitGlobalListener listener) {
        // The listener may be null and is passed on as it is.
        SdkEntry.getInstance().initSdk(activity, config, listener);
    }

    /**
     * Open the gift detail by gift id.
     *
     * @param activity
     * @param callGiftId
     */
    @Deprecated
    public static void openGiftDetailById(@NonNull Activity activity, @NonNull String callGiftId) {
        // Deprecated, but still forwards, so existing callers keep working.
        SdkEntry.getInstance().openGiftDetail(activity, callGiftId);
    }

    /**
     * Open the activity detail by activity id.
     *
     * @param activity
     * @param callActivateId
     */
    @Deprecated
    public static void openActivityDetailById(@NonNull Activity activity,
                                                         @NonNull String callActivateId) {
        SdkEntry.getInstance().openActivityDetail(activity, callActivateId);
    }

    /**
     * Open the page for game.
     * <p>
     * It will show the page for details about this game.
     *
     * @param activity
     */
    @Deprecated
    public static void openGameDetail(@NonNull Activity activity) {
        SdkEntry.getInstance().openGameDetail(activity);
    }

    /**
     * Open the game hub page.
     *
     * @param activity
     */
    @Deprecated
    public static void openGameHub(@NonNull Activity activity) {
        SdkEntry.getInstance().openGameHub(activity);
    }

    /**
     * Whether the game has a gift.
     */
    @Deprecated
    public static boolean isHasGift() {
        return SdkEntry.getInstance().hasGifts();
    }

    /**
     * Whether the game has an activity.
     */
    @Deprecated
    public static boolean isHasActivity() {
        return SdkEntry.getInstance().hasActivities();
    }

    /**
     * Get gift's open switch.
     */
    @Deprecated
    public static boolean isGiftEnabled() {
        return SdkEntry.getInstance().isGiftEnabled();
    }

    /**
     * Get activity's open switch.
     */
    @Deprecated
    public static boolean isActivityEnabled() {
        return SdkEntry.getInstance().isActivityEnabled();
    }

    /**
     * Get game hub's open switch.
     */
    @Deprecated
    public static boolean isGameHubEnabled() {
        return SdkEntry.getInstance().isGameHubEnabled();
    }

    /**
     * Use gift code.
     *
     * @param callGiftId
     * @param giftCode
     * @param listener
     */
    public static void useGiftCode(@NonNull String callGiftId, @NonNull String giftCode,
                                   @Nullable OpeResultListener listener) {
        // Forwards the gift id, the code and an optional listener in this order. The result comes
        // back only through the listener.
        SdkEntry.getInstance().useGiftCode(callGiftId, giftCode, listener);
    }

    /**
     * Use activate code.
     *
     * @param callActivateId
     * @param activateCode
     * @param listener
     */
    public static void useActivityCode(@NonNull String callActivateId, @NonNull String activateCode,
                                       @Nullable OpeResultListener listener) {
        // Same pattern as useGiftCode, with the activity id and activation code.
        SdkEntry.getInstance().useActivityCode(callActivateId, activateCode, listener);
    }
}
