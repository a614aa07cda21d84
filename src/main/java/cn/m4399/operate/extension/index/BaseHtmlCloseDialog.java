/*
 * Base for web dialogs that dismiss themselves when a close broadcast arrives. The constructor
 * forces cancelable, animation, full width and theme onto the caller's dialog params. It then
 * records the owner activity and registers a receiver for UserCenterHelper's close filter; dismiss
 * unregisters that receiver. initData makes a tap on the parent layout call returnToGame, which
 * sends UserCenterHelper's close broadcast. It also lets UserCenterHelper pad the layout according
 * to closable.
 */
package cn.m4399.operate.extension.index;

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
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public abstract class BaseHtmlCloseDialog extends HtmlDialog {
    private final boolean closable;
    private BroadcastReceiver receiver;
    protected RelativeLayout parentLayout;

    public BaseHtmlCloseDialog(@NonNull final Activity activity,
                               boolean closable,
                               String url,
                               int navigation,
                               AbsDialog.DialogParams dialogParams) {
        super(
                activity,
                url,
                navigation,
                dialogParams
                        .setCancelable(true)
                        .setAnimationRes(ResUtils.style("m4399.Operate.Anim.UserCenterDialog"))
                        .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setThemeRes(ResUtils.style("m4399.Operate.UserCenterDialog.Theme"))
        );

        // Set before the receiver is registered, because dismiss and initData later reach the
        // activity through getOwnerActivity.
        setOwnerActivity(activity);
        registerCloseReceiver(activity);

        this.closable = closable;
    }

    private void registerCloseReceiver(final Activity activity) {
        // 关闭回调
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Dismisses only while the activity is still valid; any error raised while
                    // dismissing is printed instead of escaping onReceive.
                    if (ActivityUtils.isValid(activity)) {
                        BaseHtmlCloseDialog.this.dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(receiver, UserCenterHelper.createCloseFilter());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The null check and reset make a second dismiss skip unregistering, since unregistering a
        // receiver that is no longer registered throws IllegalArgumentException.
        if (receiver != null) {
            getOwnerActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // 处理边距
        parentLayout = (RelativeLayout) findViewById(ResUtils.id("m4399_ope_id_rl_parent"));
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the parent layout is treated as returning to the game.
                returnToGame();
            }
        });

        // closable feeds the padding choice; ReportViolationDialog passes false.
        UserCenterHelper.applyPadding(getOwnerActivity(), parentLayout, closable);
    }

    protected void returnToGame() {
        UserCenterHelper.sendCloseBroadcast(getOwnerActivity());
    }
}
