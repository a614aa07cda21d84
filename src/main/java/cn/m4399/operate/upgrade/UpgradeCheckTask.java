/*
 * Checks on a background thread whether an upgrade is available for the running app. The
 * listener's onStart runs before the work, and onFinished gets the code, message and data of the
 * result. The work finds the installed APK, picks a download folder, hashes the APK with MD5 and
 * passes all three to UpgradeChecker.checkUpgrade.
 */
package cn.m4399.operate.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;

import java.io.File;

// 升级版本检查
class UpgradeCheckTask extends AsyncTask<Void, Void, Response2<UpgradeModel>> {
    private final UpgradeProgress<UpgradeInfo> listener;

    UpgradeCheckTask(UpgradeProgress<UpgradeInfo> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Response2<UpgradeModel> result) {
        listener.onFinished(result.getCode(), result.getMessage(), result.getData());
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected Response2<UpgradeModel> doInBackground(Void... params) {
        String source = getApkSourcePath();
        // Without ApplicationInfo there is no APK to hash, so the check stops with code 3 before
        // any network call.
        if (source == null) {
            return new Response2<>(3, false,
                    ResUtils.getString("m4399_ope_upd_check_source_error"));
        }
        String path = chooseDownloadDir(source);
        // The MD5 of the installed APK is sent along with its path, which lets the checker compare
        // against the exact local build.
        return UpgradeChecker.checkUpgrade(source, Md5Util.fileMd5(new File(source)), path);
    }

    private String getApkSourcePath() {
        ApplicationInfo appInfo = AppUtils.getApplicationInfo();
        if (appInfo != null) {
            return appInfo.sourceDir;
        }
        return null;
    }

    private String chooseDownloadDir(String appSource) {
        String dirOfHost = AppContext.getOptions().sdkName;
        Context ctx = AppContext.getContext();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = ctx.getExternalFilesDir(null);
            if (externalDir != null && externalDir.exists()) {
                StatFs statFs = new StatFs(externalDir.getPath());

                // 均以 MB 为单位比较
                long sourceSize = new File(appSource).length() >> 20;
                // Each factor is shifted by 10 bits so the product is in MB. For example,
                // 2,000,000 blocks of 4096 bytes gives 1953 × 4 = 7812. A block size under 1024
                // bytes makes this 0, which rules out external storage.
                long dirSizeFree = (statFs.getAvailableBlocks() >> 10) * (statFs.getBlockSize() >> 10);

                // External storage is used only with more than 1.5 times the APK size free. A 50
                // MB APK needs more than 75 MB. The returned subfolder is not created in this
                // method.
                if (dirSizeFree > sourceSize * 1.5) {
                    return externalDir.getAbsolutePath() + File.separator + dirOfHost;
                }
            }
        }

        // The fallback is the app cache folder plus the SDK name. It is created and made readable,
        // which the installer needs in order to read files placed there.
        String inner = ctx.getCacheDir().getAbsolutePath() + File.separator + dirOfHost;
        FileUtils.createDirs(inner, new String[0]);
        FileUtils.makeReadable(inner);
        return inner;
    }
}
