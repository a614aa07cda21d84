/*
 * Gates an exclusive game behind an activation code. start posts the device id and game key. On a
 * successful answer it hands the activity and gift objects to DujiaActivityManager and
 * GiftCodeManager. If the device is already activated, the callback gets the answer. Otherwise, or
 * when the request fails, a dialog that cannot be cancelled asks for a code. The dialog checks the
 * text with isCdk and posts it. Its submitting flag allows only one request in flight. On success
 * it dismisses itself and calls the callback; on failure it shows the server's message. Quit exits
 * the app.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import java.util.regex.Pattern;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Activation of an exclusive game: the device goes on only once it is activated with a code
 * (cdk). The module's config answer also carries the activity and gift lists, which go to
 * DujiaActivityManager and GiftCodeManager.
 */
public class ActivationManager {
    private static final String CONFIG_URL = "https://m.sdk-api.example/openapiv2/exclusive-config.html";
    private static final String ACTIVATE_URL = "https://m.sdk-api.example/openapiv2/exclusive-activate.html";

    // Groups of letters and digits, joined by single dashes.
    private static final Pattern CDK = Pattern.compile("[A-Za-z0-9]+(-[A-Za-z0-9]+)*");
    /**
     * matches() must cover the whole string, so the leading and trailing .* allow the letter to
     * sit anywhere.
     */
    private static final Pattern LETTER = Pattern.compile(".*[A-Za-z].*");
    private static final Pattern DIGIT = Pattern.compile(".*[0-9].*");

    /**
     * msg is never null, because callers wrap the response message in String.valueOf, which turns
     * null into the text "null".
     */
    public interface ActivationCallback {
        void onActivation(int code, @NonNull String msg);
    }

    /**
     * A code is 8 to 32 characters of letters and digits (dashes between groups), with at least
     * one letter and one digit; other text (words, numbers, sentences) is not.
     */
    public static boolean isCdk(String text) {
        if (text == null) {
            return false;
        }
        // The text is trimmed first, so the 8 to 32 bound counts only the inner characters, dashes
        // included. "ABCD-1234" has length 9, fits CDK and has a letter and a digit, so it is
        // true. "12345678" fails LETTER. "ABCD--1234" fails CDK because of the double dash.
        String s = text.trim();
        return s.length() >= 8 && s.length() <= 32 && CDK.matcher(s).matches()
                && LETTER.matcher(s).matches() && DIGIT.matcher(s).matches();
    }

    /**
     * Asks whether this device is activated; if not (or when the answer fails) the activation
     * dialog stays up until a code is accepted. The callback hears the answer of the activation.
     */
    public static void start(final Activity activity, final ActivationCallback callback) {
        HttpRequest2.post()
                .setUrl(CONFIG_URL)
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam("game_key", gameKey())
                .executeAsync(ExclusiveConfig.class, new Callback<ExclusiveConfig>() {
                    @Override
                    public void onResult(Response2<ExclusiveConfig> response) {
                        // A failed answer skips the managers and falls through to the dialog, so a
                        // network error still asks for a code.
                        if (response.isSuccess()) {
                            ExclusiveConfig config = response.getData();
                            // Both managers are updated before the activated check, so they get
                            // their lists for non-activated devices too.
                            DujiaActivityManager.getInstance().update(config.activity);
                            GiftCodeManager.getInstance().update(config.gift);
                            if (config.activated) {
                                callback.onActivation(response.getCode(), String.valueOf(response.getMessage()));
                                return;
                            }
                        }
                        // The answer comes back asynchronously. If the activity is gone by then,
                        // no dialog appears and the callback is never called.
                        if (ActivityUtils.isAlive(activity)) {
                            new ActivationDialog(activity, callback).show();
                        }
                    }
                });
    }

    /**
     * Returns "" when no OperateConfig has been set.
     */
    static String gameKey() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        return config == null ? "" : config.getGameKey();
    }

    static class ExclusiveConfig implements ResponseParser {
        boolean activated;
        JSONObject activity;
        JSONObject gift;

        @Override
        public boolean isSuccess(int httpCode, JSONObject body) {
            // Success needs HTTP 200, a body code of 200 and a result object.
            return httpCode == 200 && body.optInt("code") == 200 && body.optJSONObject("result") != null;
        }

        @Override
        public void parseBody(JSONObject body) {
            // optBoolean gives false when the field is missing, so a missing field shows the
            // dialog.
            activated = body.optBoolean("activated");
            activity = body.optJSONObject("activity");
            gift = body.optJSONObject("gift");
        }
    }

    static class Activated implements ResponseParser {
        @Override
        public boolean isSuccess(int httpCode, JSONObject body) {
            // Unlike ExclusiveConfig, no result object is required; parseBody reads nothing, since
            // only success matters here.
            return httpCode == 200 && body.optInt("code") == 200;
        }

        @Override
        public void parseBody(JSONObject body) {
        }
    }

    /**
     * Asks for the code; it cannot be dismissed: the player either activates or quits the game.
     */
    static class ActivationDialog extends AbsDialog {
        private final Activity activity;
        private final ActivationCallback callback;
        private boolean submitting;

        ActivationDialog(Activity activity, ActivationCallback callback) {
            // setCancelable(false) stops back and outside taps from closing the dialog, which
            // leaves the two buttons as the only ways out.
            super(activity, new AbsDialog.DialogParams()
                    .setLayoutRes(ResUtils.layoutId("m4399_ea_activation_dialog"))
                    .setWidthRes(ResUtils.dimenId("m4399_dialog_width_medium"))
                    .setCancelable(false));
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        protected void initViews() {
            applyWindowWidth();
            setClickListener(ResUtils.id("m4399_ea_id_activate"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = ((EditText) findViewById(ResUtils.id("m4399_ea_id_input_cdk"))).getText().toString().trim();
                    // Invalid text only shows a toast and sends no request.
                    if (!isCdk(code)) {
                        Toaster2.show(ResUtils.stringId("m4399_ea_activation_code_invalid"));
                    } else if (!submitting) {
                        activate(code);
                    }
                }
            });
            setClickListener(ResUtils.id("m4399_ea_id_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    AppUtils.exitApp(activity);
                }
            });
        }

        private void activate(String code) {
            // The flag is set before posting. It is cleared on every answer, so after a failure
            // the player can try again.
            submitting = true;
            HttpRequest2.post()
                    .setUrl(ACTIVATE_URL)
                    .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                    .addBodyParam("game_key", gameKey())
                    .addBodyParam("code", code)
                    .executeAsync(Activated.class, new Callback<Activated>() {
                        @Override
                        public void onResult(Response2<Activated> response) {
                            submitting = false;
                            if (response.isSuccess()) {
                                dismiss();
                                callback.onActivation(response.getCode(), String.valueOf(response.getMessage()));
                            } else if (!TextUtils.isEmpty(response.getMessage())) {
                                Toaster2.show(response.getMessage());
                            }
                        }
                    });
        }
    }
}
