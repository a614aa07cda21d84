/*
 * Shows a confirm dialog on the current activity that logs the account out. This happens either
 * when the user presses the negative button or when a per-second countdown shown on the positive
 * button reaches zero. A static flag, set after show and cleared by the dismiss listener, keeps a
 * second kickoff dialog from opening while one is visible. Dismissing the dialog cancels the
 * pending countdown ticks.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class KickoffDialog extends ConfirmDialog {
    /**
     * Shared by all instances; it is read and set inside the synchronized showKickoff and cleared
     * from the dismiss listener.
     */
    private static boolean showing;

    private final int seconds;
    private final String tip;
    private Countdown countdown;

    public KickoffDialog(Activity activity, String title, String tip, int seconds) {
        super(activity, new AbsDialog.DialogParams()
                .setTitle(title)
                .setNegativeText(tip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountLauncher.logout(false);
                        dialog.dismiss();
                    }
                }));
        this.tip = tip;
        this.seconds = seconds;
        setOwnerActivity(activity);
    }

    @Override
    public void dismiss() {
        // Stops further ticks, so a dismissed dialog does not log out again when the count ends.
        countdown.cancel();
        super.dismiss();
    }

    @Override
    protected void initData() {
        super.initData();
        TextView tvPositive = (TextView) findViewById(ResUtils.viewId("m4399_id_tv_positive"));
        countdown = new Countdown(tvPositive);
        countdown.start();
    }

    private class Countdown {
        private final TextView view;
        private int remaining;

        Countdown(TextView tvPositive) {
            view = tvPositive;
            remaining = seconds;
        }

        void start() {
            final int fmtRes = ResUtils.stringId("m4399_ope_init_kickoff_fmt");
            view.setText(ResUtils.format(fmtRes, tip, remaining));
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With 3 seconds the text shows 3, then 2 and 1 at one-second steps, and the
                    // third tick reaches 0, dismisses and logs out; a start value of 0 or less
                    // goes negative on the first tick and triggers neither branch.
                    remaining--;
                    if (remaining > 0) {
                        view.setText(ResUtils.format(fmtRes, tip, remaining));
                        view.postDelayed(this, 1000);
                    } else if (remaining == 0) {
                        dismiss();
                        AccountLauncher.logout(false);
                    }
                }
            }, 1000);
        }

        void cancel() {
            Handler handler = view.getHandler();
            // getHandler is null when the view is not attached; otherwise every pending callback
            // and message on that handler is removed, including the next tick.
            if (handler != null) handler.removeCallbacksAndMessages(null);
        }
    }

    static synchronized void showKickoff(String title, String tip, int seconds) {
        Activity host = ActivityStack.getInstance().currentActivity();
        // No dialog is shown without a live activity on the stack, nor while another kickoff
        // dialog is showing.
        if (!ActivityUtils.isAlive(host)) return;

        if (showing) return;

        Dialog dialog = new KickoffDialog(host, title, tip, seconds);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
            }
        });
        dialog.show();
        showing = true;
    }
}
