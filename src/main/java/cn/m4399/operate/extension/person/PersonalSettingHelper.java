/*
 * Loads the user's personal settings from the server and opens the settings dialog with them.
 * fetchSettings shows a progress dialog, posts the device id, the user state and a top_bar flag,
 * and dismisses the progress dialog when the reply arrives. Only a successful reply reaches the
 * caller; a failure just shows its message. SettingInfo parses the idcard, protocol and phone
 * sections into SettingItem objects.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OrderParser;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PersonalSettingHelper {
    private static final String settingUrl = "https://m.sdkapi.example/openapiv2/oauth-userSetting" +
            ".html";

    public static void showPersonalSetting(Activity activity) {
        fetchSettings(activity, new Callback<SettingInfo>() {
            @Override public void onResult(Response2<SettingInfo> response) {
                // Reached only on success, because fetchSettings does not pass failures on; no
                // dialog opens otherwise.
                new PersonalSettingDialog(activity, response.getData()).show();
            }
        });
    }

    public static void fetchSettings(Activity activity, final Callback<SettingInfo> callback) {
        final Dialog progress = ProgressDialog.showProgress(activity,
                ResUtils.stringId("m4399_ope_loading"));
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("state", ActivityStack.getInstance().getUser().state);
        params.put("top_bar", "1");

        HttpRequest2.post()
                .setUrl(settingUrl)
                .addBodyParams(params)
                .executeAsync(SettingInfo.class, new Callback<SettingInfo>() {
                    @Override public void onResult(Response2<SettingInfo> response) {
                        // Dismissed before either branch so that a failure does not leave the
                        // progress dialog up.
                        progress.dismiss();
                        if (response.isSuccess()) {
                            callback.onResult(response);
                        } else {
                            Toaster2.show(response.getMessage());
                        }
                    }
                });
    }

    /**
     * One server-driven row of the settings page; PersonalSettingDialog handles the action values
     * url, toast and disable.
     */
    static class SettingItem {
        String label;
        String statusLabel;
        String action;
        String url;
        String toast;
        String urlTitle;

        /**
         * optString turns each missing key into an empty string.
         */
        void parseJson(JSONObject json) {
            this.label = json.optString("label");
            this.statusLabel = json.optString("status_label");
            this.action = json.optString("action");
            this.url = json.optString("url");
            this.toast = json.optString("toast");
            this.urlTitle = json.optString("url_title");
        }
    }

    static class SettingInfo implements ResponseParser {
        SettingItem idCard;
        SettingItem phone;
        SettingItem protocol;
        boolean idCardHidden;
        boolean phoneHidden;
        boolean protocolHidden;

        /**
         * A reply counts as successful only with a non-empty result field and a code of 200.
         */
        @Override public boolean isSuccess(int respCode, JSONObject jsonResp) {
            return new OrderParser()
                    .addNotEmpty("result")
                    .addValue(200, "code")
                    .check(jsonResp);
        }

        /**
         * Each section gets a SettingItem even when absent, so the dialog can read it without null
         * checks. An absent or non-object section sets the matching hidden flag and leaves the
         * item's fields null; for example, a body with only idcard and phone hides the protocol
         * row.
         */
        @Override public void parseBody(JSONObject body) {
            JSONObject json = body.optJSONObject("idcard");
            idCard = new SettingItem();
            if (json == null) {
                idCardHidden = true;
            } else {
                idCard.parseJson(json);
            }

            json = body.optJSONObject("protocol");
            protocol = new SettingItem();
            if (json == null) {
                protocolHidden = true;
            } else {
                protocol.parseJson(json);
            }

            json = body.optJSONObject("phone");
            phone = new SettingItem();
            if (json == null) {
                phoneHidden = true;
            } else {
                phone.parseJson(json);
            }
        }
    }
}
