/*
 * Picks and shows the dialog that matches a VerifyModel's type, passing the caller's callback
 * through so that the dialog reports the final result. An exception from dialog.show() is caught
 * and printed rather than passed to the caller.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class VerifyDialogFactory {

    public void show(Activity activity, VerifyModel verify, String deviceKey,
                     Callback<VerifyResult> callback) {
        Dialog dialog;
        switch (verify.type) {
            case VerifyModel.TYPE_ALERT:
                // The alert case reports a false result with code 104 and the message at once. It
                // then shows a confirm dialog whose only button dismisses it, so the callback gets
                // nothing further from that dialog.
                callback.onResult(new Response2<>(104, false, verify.message));
                dialog = createConfirmDialog(verify.message);
                break;
            case VerifyModel.TYPE_BLOCK:
                dialog = new BlockCaptchaDialog(activity, verify.url, callback);
                break;
            case VerifyModel.TYPE_CLICK:
                dialog = new ClickCaptchaDialog(activity, verify.url, callback);
                break;
            case VerifyModel.TYPE_SM:
                dialog = new SmVerifyDialog(activity, verify.url, verify.abId, callback);
                break;
            case VerifyModel.TYPE_SMS:
            // Unknown types fall through to the SMS dialog together with TYPE_SMS.
            default:
                dialog = new SmsVerifyDialog(activity, deviceKey, callback);
                break;
        }
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Dialog createConfirmDialog(String message) {
        // The confirm dialog is attached to the activity from ActivityStack, not to the activity
        // passed to show.
        final Activity host = ActivityStack.getInstance().getActivity();
        return new ConfirmDialog(host,
                new AbsDialog.DialogParams()
                        .setTitle(message)
                        .setNegativeText(
                                ResUtils.stringId("m4399_ope_verify_back"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
    }
}
