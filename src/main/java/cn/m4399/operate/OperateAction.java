package cn.m4399.operate;

import android.content.Intent;
import android.support.annotation.NonNull;

public class OperateAction {
    /**
     * <p>
     * When you called {@link Activity#startActivityForResult(Intent, int)} to
     * start our op page, you need to use this API in your Activity's
     * {@link Activity#onActivityResult(int, int, Intent)} , then we will give
     * all the result to the OpeResultListener which are added before by the API
     * {@link OperateAction#support(String, OpeResultListener)}.
     * </p>
     *
     * @param result as the result param in {@link OperateAction#support(String, OpeResultListener)}
     * @param intent The same as the data params in
     *               {@link Activity#onActivityResult(int, int, Intent)}
     */
    public static int perform(@NonNull String result, @NonNull Intent intent) {
        // The result string must match the key passed to support, so the listeners registered
        // under it receive the result.
        return OperateFacade.handleResult(result, intent);
    }

    /**
     * The same as {@link OperateAction#perform(String, Intent)} without result data.
     *
     * @param result as the result param in {@link OperateAction#support(String, OpeResultListener)}
     */
    public static int perform(@NonNull String result) {
        // Passes a null intent, for results that carry no data.
        return OperateFacade.handleResult(result, null);
    }

    /**
     * <p>
     * We need an OpeResultListener to collect the results when your Activity is
     * paused.
     * </p>
     *
     * @param result
     * @param listener
     * @example call this in your Activity code like:
     * <pre>
     * void onResume() {
     *      OperateAction.support(MyActivity.this.getLocalClassName(), listener);
     * }
     * </pre>
     */
    public static void support(String result, OpeResultListener listener) {
        // Listeners are kept under the result key. Registering in onResume makes a current
        // listener available when results arrive.
        OperateFacade.addResultListener(result, listener);
    }
}
