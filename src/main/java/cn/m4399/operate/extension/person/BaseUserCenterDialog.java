/*
 * Base for user-center dialogs that close together. Each one listens for the shared close
 * broadcast from the moment it is constructed and dismisses itself when the broadcast arrives.
 * Tapping the empty root area sends that broadcast instead of dismissing directly, so every page
 * registered on the same filter closes, this one included. dismiss unregisters the receiver from
 * the owner activity.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.support.app.AbsDialog;

abstract class BaseUserCenterDialog extends AbsDialog {
    protected RelativeLayout rootLayout;
    private BroadcastReceiver closeReceiver;

    BaseUserCenterDialog(@NonNull Activity activity, DialogParams params) {
        // Whatever the caller's params say, the dialog is forced to be cancelable and full width
        // and to use the user-center animation and theme.
        super(activity, params.setCancelable(true)
                .setAnimationRes(ResUtils.styleId("m4399.Operate.Anim.UserCenterDialog"))
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setThemeRes(ResUtils.styleId("m4399.Operate.UserCenterDialog.Theme")));
        setOwnerActivity(activity);

        // Register receiver to close the dialog when user center was closed.
        registerCloseReceiver(activity);
    }

    @Override protected void initViews() {
    }

    @Override public void dismiss() {
        super.dismiss();

        // Nulled after unregistering so a second dismiss does not unregister again, which Android
        // rejects with an IllegalArgumentException.
        if (closeReceiver != null) {
            getOwnerActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    @Override protected void initData() {
        rootLayout = (RelativeLayout) findViewById(ResUtils.id("m4399_ope_id_rl_parent"));
        // Click at empty area to close the user center.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissPage();
            }
        });
        UserCenterHelper.applyPadding(getOwnerActivity(), rootLayout, false);
    }

    /**
     * Closes this dialog only indirectly, through the broadcast that its own receiver listens for.
     */
    protected void dismissPage() {
        UserCenterHelper.sendCloseBroadcast(getOwnerActivity());
    }

    private void registerCloseReceiver(final Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                try {
                    // Skips the dismiss when the activity is no longer alive; any failure while
                    // dismissing is only logged.
                    if (ActivityUtils.isActivityAlive(activity)) {
                        dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(closeReceiver, UserCenterHelper.createCloseFilter());
    }
}
