/*
 * Full-screen HTML dialog: it overrides the caller's params with the platform full-screen theme,
 * the HTML fragment layout, MATCH_PARENT width and cancelable, and places the navigation bar
 * outside the page. DeviceUtils adjusts the dialog window once the base data setup has run.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.app.NavigationBar;

public class HtmlFullScreenDialog extends HtmlDialog {
    public HtmlFullScreenDialog(@NonNull Activity activity, String entryUrl,
                                AbsDialog.DialogParams params) {
        super(activity, entryUrl, NavigationBar.NAV_OUTSIDE,
                params.setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setLayoutRes(ResUtils.layout("m4399_ope_support_fragment_html"))
                        .setWidthRes(FrameLayout.LayoutParams.MATCH_PARENT).setCancelable(true));

        // The dialog is tied to the activity passed in as its owner.
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
        super.initData();
        // Runs after super.initData so the window adjustment comes after the base setup.
        DeviceUtils.adjustDialogWindow(this);
    }
}
