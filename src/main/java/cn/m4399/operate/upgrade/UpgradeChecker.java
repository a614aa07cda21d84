/*
 * Asks the upgrade server whether a newer build exists, posting the device id and the current
 * version code. checkUpgrade returns the parsed response directly. On success it also fills the
 * model with the local APK path and digest and lets the model inspect the download directory.
 * checkUpgradeAsync reports through a callback and never prepares local files. Only the async path
 * handles errors itself: codes outside its accepted set open a dialog whose retry button starts
 * the same async check again with the same callback, so the user can retry any number of times.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppUtils;

import java.util.HashMap;

/**
 * Check update info from the server.
 */
class UpgradeChecker {
    private static final String CHECK_UPGRADE_URL =
            "https://upgrade-api.example/openapiv2/check-upgrade.html";

    /**
     * locationApkFile and currentApkMd5 describe the installed APK. The digest is sent to the
     * server as md5File and is later stored on the model. downloadDir is where prepareFiles looks
     * for earlier downloads.
     */
    static Response2<UpgradeModel> checkUpgrade(String locationApkFile, String currentApkMd5,
                                                String downloadDir) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.get().getDeviceId());
        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));
        params.put("md5File", currentApkMd5);

        // executeParsed hands back the result from the call itself, so the rest of the method runs
        // with the server's answer already parsed into UpgradeModel.
        Response2<UpgradeModel> result = HttpRequest2.post()
                .setUrl(CHECK_UPGRADE_URL)
                .addBodyParams(params)
                .executeParsed(UpgradeModel.class);

        // If request error, model is empty, except the error info.
        UpgradeModel model = result.isSuccess() ? result.getData() : new UpgradeModel();
        // Code and message are copied in both branches, so a failed request still yields a model
        // whose isSuccess and message reflect the server or network error.
        model.setCode(result.getCode())
                .setMessage(result.getMessage());
        // Local files are only examined on success, because prepareFiles relies on the package
        // name, digests and patch url that parseBody fills in.
        if (result.isSuccess()) {
            model.setSourceDir(locationApkFile)
                    .setSourceMd5(currentApkMd5)
                    .prepareFiles(downloadDir);
        }
        // The returned response pairs the original request result with the model built above.
        return new Response2<>(result, model);
    }

    void checkUpgradeAsync(final Callback<UpgradeModel> callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.get().getDeviceId());
        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));

        HttpRequest2.post()
                .setUrl(CHECK_UPGRADE_URL)
                .addBodyParams(params)
                .executeAsync(UpgradeModel.class, new Callback<UpgradeModel>() {
                    @Override
                    public void onResult(Response2<UpgradeModel> result) {
                        int code = result.getCode();
                        // Only 10501, 610 and 200 reach the caller. For any other code the
                        // callback is not invoked now; it can only be reached through a later
                        // retry.
                        if (code == 10501
                                || code == 610
                                || code == 200) {
                            UpgradeModel model =
                                    result.isSuccess() ? result.getData() : new UpgradeModel();
                            // A non-success response gets a blank model. applyResult then stamps
                            // the code and message on either model, so the caller can tell the
                            // three accepted codes apart.
                            callback.onResult(new Response2<>(result, model.applyResult(result)));
                        } else {
                            showCheckError(result.getMessage(), callback);
                        }
                    }
                });
    }

    private void showCheckError(String errorMessage, final Callback<UpgradeModel> callback) {
        // Show error and prompt to retry.
        new ConfirmDialog(ActivityStack.get().currentActivity(), new AbsDialog.DialogParams()
                .setTitleRes(ResUtils.stringId("m4399_ope_upd_check_error"))
                .setPositiveText(ResUtils.stringId("m4399_action_close"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeText(ResUtils.stringId("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry reuses the original callback, so a later accepted result
                                // still reaches whoever started the first check.
                                checkUpgradeAsync(callback);
                            }
                        }),
                errorMessage).show();
    }
}
