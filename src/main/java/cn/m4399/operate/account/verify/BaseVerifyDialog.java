/*
 * Shared base for the full-screen verification dialogs. It forces a fullscreen theme and width
 * value onto the given params and keeps the caller's callback for subclasses. In initData it
 * adjusts the window and wires the navigation bar's return button so that leaving reports a
 * failed, cancelled result. Subclasses call super.initData() first and then set up their own
 * views.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.Callback;
import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;

abstract class BaseVerifyDialog extends AbsDialog {
    protected final Callback<VerifyResult> callback;

    public BaseVerifyDialog(@NonNull Activity activity, DialogParams params,
                            Callback<VerifyResult> callback) {
        // The width value -1 and the fullscreen theme are written into the caller's params before
        // AbsDialog reads them, so every subclass gets the same window.
        super(activity, params
                .setWidthRes(-1)
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.callback = callback;
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        DeviceUtils.adjustDialogWindow(this);
        new NavigationBar(findViewById(ResUtils.viewId("m4399_fragment_container")))
                .setTitle(ResUtils.stringId("m4399_ope_verify_dialog_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls AbsDialog's dismiss directly, skipping any dismiss override in
                        // subclasses. It then reports code 3 with a false flag and the cancelled
                        // message.
                        BaseVerifyDialog.super.dismiss();
                        callback.onResult(new Response2<VerifyResult>(
                                3,
                                false, ResUtils.stringId("m4399_ope_verify_cancelled")));
                    }
                });
    }
}
