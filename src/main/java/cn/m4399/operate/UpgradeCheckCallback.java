/*
 * Handles the upgrade check result during start-up. It either shows the upgrade dialog, whose
 * dismissal resumes initialization, or resumes initialization directly.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.upgrade.UpgradeController;
import cn.m4399.operate.upgrade.UpgradeModel;

class UpgradeCheckCallback implements Callback<UpgradeModel> {
    final Activity activity;
    final ConfigModel configModel;

    UpgradeCheckCallback(final Activity activity, final ConfigModel configModel) {
        this.activity = activity;
        this.configModel = configModel;
    }

    @Override
    public void onResult(final Response2<UpgradeModel> w) {
        switch (w.getCode()) {
            case UpgradeInfo.STATUS_NEED_UPGRADE:
                // When an upgrade is needed but its data is not successful, the dialog is skipped
                // and start-up continues.
                if (w.getData().isSuccess()) {
                    UpgradeController
                            .showUpgradeDialog(w.getData(), new UpgradeDismissListener(this));
                } else {
                    SdkInitializer.showUpgradeOrProceed(activity, configModel);
                }
                break;
            case UpgradeInfo.STATUS_UP_TO_DATE:
            case UpgradeInfo.STATUS_SERVICE_DISABLED:
                SdkInitializer.showUpgradeOrProceed(activity, configModel);
                break;
            // Any other status is only logged and showUpgradeOrProceed is not called, so start-up
            // stops here.
            default:
                Logger.debugLog("Quick check upgrade failed: %s", w.getMessage());
        }
    }
}
