/*
 * Shows a login prompt dialog when the config enables it. The prompt text is fetched from the
 * server, and the dialog appears whether or not the fetch succeeds; on failure it falls back to
 * resource strings. Its button starts a relogin through AccountLauncher.login, which first
 * requests the agreement. While open, the dialog observes LoginManager and closes itself once a
 * qualifying UserInfo is delivered.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OrderParser;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPopup {
    private static final String POPUP_URL = "https://m.api.example/openapiv2/label-index.html";

    /**
     * The login result is ignored here; the popup reacts to login outcomes only through its
     * update() observer.
     */
    private static void requestAgreement(Activity activity) {
        AccountLauncher.login(activity, AccountLauncher.TYPE_RELOGIN, new Callback<UserInfo>() {
            @Override
            public void onResult(Response2<UserInfo> result) {
                // Do nothing
            }
        });
    }

    public static void showLoginPopup(final Activity activity) {
        // When popupEnabled is false, nothing is requested or shown.
        if (ActivityStack.getInstance().getConfig().login.popupEnabled) {
            fetchPopup(new Callback<PopupData>() {
                @Override
                public void onResult(Response2<PopupData> result) {
                    // The dialog is shown for failed responses too; in that case it uses the
                    // fallback title, action and content strings.
                    new PopupDialog(activity, result).show();
                }
            });
        }
    }

    private static void fetchPopup(final Callback<PopupData> callback) {
        // Construct extras
        HashMap<String, String> extras = new HashMap<>();
        // The request body carries the device id, the current user's uid under "state", and the
        // fixed popup key.
        extras.put("device", ActivityStack.getInstance().getDeviceId());
        extras.put("state", ActivityStack.getInstance().getUser().uid);
        extras.put("key", "sdk_login_popup");

        HttpRequest2.post().setUrl(POPUP_URL).addBodyParams(extras)
                .executeAsync(PopupData.class, callback);
    }

    private static class PopupData implements ResponseParser {
        String title;
        String content;
        String buttonFunc;
        String buttonName;

        @Override
        public boolean isSuccess(int stat, JSONObject dsl) {
            return new OrderParser().addValue(200, "code")
                    .addNotEmpty("result").check(dsl);
        }

        @Override
        public void parseBody(JSONObject body) {
            content = body.optString("content");
            title = body.optString("title");

            JSONArray btns = body.optJSONArray("buttons");
            if (btns != null) {
                // Only the first entry of the buttons array is read. Without it, buttonName and
                // buttonFunc stay null.
                JSONObject btn = btns.optJSONObject(0);
                if (btn != null) {
                    buttonName = btn.optString("name");
                    buttonFunc = btn.optString("func");
                }
            }
        }
    }

    private static class PopupDialog extends ConfirmDialog implements Observer {
        private PopupDialog(final Activity activity, Response2<PopupData> result) {
            super(activity, new AbsDialog.DialogParams()
                            .setTitle(result.isSuccess() ? result.getData().title
                                    : ResUtils.getString(
                                    ResUtils.stringId("m4399_ope_account_intercept_dialog_title")))
                            .setNegativeText(result.isSuccess() ? result.getData().buttonName
                                    : ResUtils.getString(
                                    ResUtils.stringId("m4399_ope_account_intercept_dialog_action")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Without a network connection, only a toast is shown
                                            // and no relogin starts.
                                            if (ActivityUtils.isNetworkAvailable()) {
                                                requestAgreement(activity);
                                            } else {
                                                Toaster2.show(ResUtils.stringId("m4399_network_error_no_connection"));
                                            }
                                        }
                                    }),
                    result.isSuccess() ? result.getData().content
                            : ResUtils.getString(
                            ResUtils.stringId("m4399_ope_account_intercept_dialog_content")));

            // This is paired with deleteObserver in dismiss(); closing the dialog through
            // dismiss() is what ends the observation.
            LoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            LoginManager.getInstance().deleteObserver(this);

            super.dismiss();
        }

        @Override
        public void update(Observable obj, Object arg) {
            // The dialog closes when the notification carries a UserInfo that is valid, or any
            // UserInfo at all when popupAutoDismiss is set. Other arguments are ignored.
            if (arg instanceof UserInfo
                    && (((UserInfo) arg).isValid()
                    || ActivityStack.getInstance().getConfig().login.popupAutoDismiss)) {
                dismiss();
            }
        }
    }
}
