/*
 * Shows a confirmation for a synced account, built from the model's SyncUiModel: a title, then a
 * message of the content followed by an account line and a nickname line, and one button. Pressing
 * that button dismisses the dialog and hands the model's user to the callback as a success.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Tells the user which account the server has synced (codes 102 and 10219). The dialog can only
 * be closed with its button, which goes on with the login of the model's user.
 */
class SyncUiDialog {

    void show(Activity activity, final OauthModel om, final Callback<UserInfo> callback) {
        OauthModel.SyncUiModel ui = om.syncUiModel;
        // An empty or missing okText falls back to the confirm string resource.
        String okText = TextUtils.isEmpty(ui.okText)
                ? ResUtils.getString(ResUtils.stringId("m4399_action_confirm")) : ui.okText;

        StringBuilder message = new StringBuilder(ui.content == null ? "" : ui.content);
        appendLine(message, "m4399_ope_account_sync_ui_account", ui.account);
        appendLine(message, "m4399_ope_account_sync_ui_nickname", ui.nickname);

        // The one button is set as the ConfirmDialog's negative button; together with touches
        // outside being ignored, it is the only path to the callback.
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.DialogParams()
                .setCancelable(false)
                .setTitle(ui.title)
                .setNegativeText(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onResult(new Response2<UserInfo>(Response2.SUCCESS, om.user));
                    }
                }), message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * An empty or null value adds no line at all.
     */
    private static void appendLine(StringBuilder sb, String format, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // A newline goes in only after earlier text. With empty content and account "a", the
        // message starts with the formatted account line, not with a blank line.
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(ResUtils.formatString(ResUtils.stringId(format), value));
    }
}
