/*
 * Handles the under-age tip that fetchOkWindow returns during real-name verification. On success
 * it swaps the guest dialog for an UnderAgeDialog whose positive button runs verification and
 * whose negative button cancels back to the guest dialog. If the tip fetch fails, verification
 * runs at once without it. The fields keep verifyRealName's arguments so the call can be repeated
 * later.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UnderAgeTip;
import cn.m4399.operate.support.app.AbsDialog;

class VerifyCallback implements Callback<UnderAgeTip> {
    final Activity activity;
    final String realName;
    final String idNumber;
    final GuestAuthDialog guestDialog;
    final Callback callback;

    VerifyCallback(Activity activity, String realName, String idNumber,
                           GuestAuthDialog guestDialog,
                           Callback callback) {
        this.activity = activity;
        this.realName = realName;
        this.idNumber = idNumber;
        this.guestDialog = guestDialog;
        this.callback = callback;
    }

    @Override
    public void onResult(Response2<UnderAgeTip> resp2) {
        if (resp2.isSuccess()) {
            final UnderAgeTip tip = resp2.getData();
            AbsDialog.DialogParams params = new AbsDialog.DialogParams().setPositiveText(tip.getFirstButtonText(),
                    new PositiveClickListener(this))
                    .setNegativeText(tip.getSecondButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel fires the cancel listener below, which shows the guest dialog
                            // again.
                            dialog.cancel();
                        }
                    });
            final UnderAgeDialog tipsDialog = new UnderAgeDialog(activity, params, tip.getTitle(), tip.getContent());
            tipsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    guestDialog.show();
                }
            });
            tipsDialog.show();
            // hide rather than dismiss keeps the guest dialog and its input, so it can be shown
            // again after a cancel or a failed verification.
            guestDialog.hide();
        } else {
            // null is passed because there is no tip dialog to close.
            RealNameChecker.verifyRealName(activity, realName, idNumber, guestDialog, null, callback);
        }
    }

    static class PositiveClickListener implements DialogInterface.OnClickListener {
        private final VerifyCallback owner;

        PositiveClickListener(VerifyCallback owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The tip dialog is passed in so verifyRealName dismisses it after the response. The
            // settings flag is already off, so the tip is not shown again.
            RealNameChecker.verifyRealName(owner.activity, owner.realName, owner.idNumber, owner.guestDialog, dialog, owner.callback);
        }
    }
}
