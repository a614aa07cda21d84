/*
 * Loads the SDK's remote configuration in two chained POST requests, both carrying the device id.
 * The first fetches the main ConfigModel, and only on success the second fetches feature switches
 * that are merged into it before the caller's callback gets the combined result. A loading flag
 * drops calls that arrive while a load is running. Retryable failures show a dialog whose retry
 * button reruns the whole chain with that dialog passed along. Other failures are reported to
 * EventTracker and shown in a quit dialog that delivers the error to the callback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.HashMap;
import java.util.Map;

public class ConfigLoader {
    private static final String CONF_URL = "https://m.sdk-api.example/openapiv2/conf.html";
    private static final String FUNC_SWITCH_URL = "https://m.sdk-api.example/openapiv2/func-switch.html";
    /**
     * Set when the first request succeeds and completed by the second; package-visible, so other
     * code in the package can read the last loaded value.
     */
    ConfigModel config;
    /**
     * Guards against overlapping loads; it stays true across both requests and is cleared only
     * when either one fails or the second one finishes.
     */
    private boolean loading;

    public void loadConfig(final Activity activity, final Callback<ConfigModel> callback) {
        requestConfig(activity, null, callback);
    }

    /**
     * dialog is null on the first attempt and is the retry dialog on later attempts. This lets
     * showRetryDialog avoid opening a second copy and lets the switch request close it.
     */
    private void requestConfig(final Activity activity, final ConfirmDialog dialog,
            final Callback<ConfigModel> callback) {
        // A second call while loading returns with no callback, so that caller never gets a
        // result.
        if (loading) {
            return;
        }
        loading = true;
        final Map<String, String> params = new HashMap<String, String>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        HttpRequest2.post().setUrl(CONF_URL).addBodyParams(params)
                .executeAsync(ConfigModel.class, new Callback<ConfigModel>() {
                    @Override
                    public void onResult(Response2<ConfigModel> response) {
                        if (response.isSuccess()) {
                            ConfigLoader.this.config = response.getData();
                            // loading stays true here because the chain continues; the switch
                            // request clears it.
                            requestFuncSwitch(activity, dialog, params, callback);
                        } else {
                            if (response.isRetryable()) {
                                showRetryDialog(activity, dialog, callback, response);
                            } else {
                                reportInitError(params, response);
                                showQuitDialog(activity, callback, response);
                            }
                            // Cleared after the dialog is shown, so the retry button can start a
                            // new load.
                            loading = false;
                        }
                    }
                });
    }

    private void requestFuncSwitch(final Activity activity, final ConfirmDialog dialog,
            final Map<String, String> params, final Callback<ConfigModel> callback) {
        HttpRequest2.post().setUrl(FUNC_SWITCH_URL).addBodyParams(params).executeAsync(JsonResponse.class,
                new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        if (response.isSuccess()) {
                            // Feature switches are merged into the config kept from the first
                            // request, so this step needs that request to have succeeded first.
                            config.initConfigs(response.getData().getJson());
                            callback.onResult(new Response2<>(response, config));
                        } else {
                            if (response.isRetryable()) {
                                showRetryDialog(activity, dialog, callback, response);
                            } else {
                                reportInitError(params, response);
                                showQuitDialog(activity, callback, response);
                            }
                        }
                        // The retry dialog stays open for retryable failures, giving the user
                        // another try, and closes on success or a final failure.
                        if (!response.isRetryable() && dialog != null) {
                            dialog.dismiss();
                        }
                        loading = false;
                    }
                });
    }

    private void reportInitError(Map<String, String> params, Response2<?> response) {
        new EventTracker().setAction("init.config").setParams(params)
                .putStatusCode(response.getCode())
                .putErrorResponse(response.getMessage()).report();
    }

    /**
     * Opens a dialog only when none is showing; when the retry came from an existing dialog, that
     * dialog stays on screen and no new one is created. The cancel button ends loading for the
     * caller with a failed result, and the retry button restarts from the first request.
     */
    private void showRetryDialog(final Activity activity, final ConfirmDialog dialog,
            final Callback<ConfigModel> callback,
            final Response2<?> response) {
        if (dialog == null) {
            new ConfirmDialog(activity, new AbsDialog.DialogParams()
                    .setTitleRes(
                            ResUtils.stringId("m4399_ope_init_failure_dialog_title"))
                    .setPositiveButton(ResUtils.stringId("m4399_action_cancel"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    callback.onResult(new Response2<>(response));
                                }
                            })
                    .setNegativeButton(ResUtils.stringId("m4399_ope_retry"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    requestConfig(activity, (ConfirmDialog) d, callback);
                                }
                            })).show();
        }
    }

    /**
     * A single-button dialog titled with the server's message; pressing it delivers the failed
     * response to the callback.
     */
    private void showQuitDialog(final Activity activity, final Callback<ConfigModel> callback,
            final Response2<?> response) {
        new ConfirmDialog(activity, new AbsDialog.DialogParams()
                .setTitle(
                        response.getMessage())
                .setNegativeButton(ResUtils.stringId("m4399_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(new Response2<>(response));
                            }
                        })).show();
    }
}
