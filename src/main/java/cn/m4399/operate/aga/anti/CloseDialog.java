/*
 * Dismisses the dialog when a broadcast with closeAction arrives, and listens only between onStart
 * and onStop. onStart registers one receiver with the dialog's context, and onStop unregisters it
 * and clears the field, so each new start registers again.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * An anti-addiction dialog that closes when the {@link #closeAction} broadcast arrives, e.g. after
 * a real-name check passes elsewhere. The receiver is held only while the dialog shows.
 */
public abstract class CloseDialog extends ActionDialog {
    /**
     * Senders must broadcast exactly this action string for the receiver's filter to match.
     */
    public static final String closeAction = "cn.m4399.operate.aga.anti.CLOSE_DIALOG";

    private BroadcastReceiver receiver;

    public CloseDialog(Activity activity, AbsDialog.DialogParams params) {
        super(activity, params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check stops a second onStart from registering a second receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Any error from dismissing is printed rather than thrown out of the
                        // broadcast dispatch.
                        dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
            getContext().registerReceiver(receiver, new IntentFilter(closeAction));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; that is printed, and the field is cleared anyway.
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }
}
