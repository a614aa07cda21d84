/*
 * Resumes start-up when the upgrade dialog closes, reusing the activity and config held by the
 * owning upgrade callback.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class UpgradeDismissListener implements DialogInterface.OnDismissListener {
    final UpgradeCheckCallback owner;

    UpgradeDismissListener(final UpgradeCheckCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        SdkInitializer.showUpgradeOrProceed(owner.activity, owner.configModel);
    }
}
