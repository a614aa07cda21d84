/*
 * Shows the signed-in user's VIP level in a user center dialog. Its navigation bar's return button
 * dismisses the dialog, and its single text action calls dismissPage.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * The signed-in user's VIP level, opened from the personal settings.
 */
class VipInfoDialog extends BaseUserCenterDialog {

    /**
     * Only the layout is set; every other dialog parameter keeps the default of a new
     * DialogParams.
     */
    VipInfoDialog(@NonNull Activity activity) {
        super(activity, new DialogParams().setLayoutRes(ResUtils.layoutId("m4399_ope_uc_vip_dialog")));
    }

    @Override
    protected void initData() {
        super.initData();
        // The bar is built on the layout's container view. Its action button uses the single-text
        // tools layout, and the level text below is formatted from the user's vipLevel.
        new NavigationBar(findViewById(ResUtils.id("m4399_ope_id_ll_container")))
                .setTitle(ResUtils.getString(ResUtils.stringId("m4399_ope_vip_info_title")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                })
                .setActionListener(ResUtils.layoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPage();
                    }
                });
        ((TextView) findViewById(ResUtils.id("m4399_ope_id_tv_vip_level"))).setText(
                ResUtils.format(ResUtils.stringId("m4399_ope_vip_info_level"),
                        ActivityStack.getInstance().getUser().vipLevel));
    }
}
