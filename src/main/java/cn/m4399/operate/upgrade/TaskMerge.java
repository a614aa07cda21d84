/*
 * Rebuilds a new APK on a background thread by applying a downloaded patch to the installed APK,
 * then starts the installer. The caller passes the old APK path and the patch path as the two
 * execute parameters, in that order. doInBackground prepares the output file and runs the native
 * merge. onPostExecute then reports progress step 5 and installs, or reports failure and removes
 * the partial output. The output path is shared between the two phases through mergedPath.
 */
package cn.m4399.operate.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UpgradeProgress;

import java.io.File;

// 合并 APK 任务
class TaskMerge extends AsyncTask<String, Void, Response2<Void>> {
    UpgradeProgress<Void> progress;

    private String mergedPath;

    @Keep
    public static native int applyPatch(
            String deltaFilePath, String oldApkPath, String newApkPath);

    public void setProgress(UpgradeProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    protected void onPreExecute() {
        if (this.progress != null) {
            // Step 4 marks the merge as started. UpgradeController watches for step 5 to switch
            // the model to the merged APK.
            this.progress.onProgress(4L);
        }
    }

    @Override
    protected void onPostExecute(Response2<Void> result) {
        if (this.progress != null) {
            if (result.isSuccess()) {
                // Step 5 is reported before installing, so the listener can mark the merged file
                // as the local APK.
                this.progress.onProgress(5L);
                // When the installer starts, no onFinished is sent from here. Only a failed launch
                // reports code 3.
                if (!AppUtils.installApk(new File(this.mergedPath))) {
                    progress.onFinished(3,
                            ResUtils.formatError(ResUtils.getString("m4399_ope_upd_error_launch_apk_installer")),
                            null);
                }
            } else {
                this.progress.onFinished(
                        result.getCode(), result.getMessage(), null);
                // 合成失败，删除合成文件
                if (mergedPath != null) {
                    // mergedPath is still null when the input check failed before it was set;
                    // otherwise the partial or bad merge output is removed.
                    FileUtils.delete(mergedPath);
                }
            }
        } else {
            Logger.warn("Patch merge finished, bug progress listener is null");
        }
    }

    @Override
    protected Response2<Void> doInBackground(String... params) {
        String oldApk = params[0];
        String patch = params[1];

        // Code 1 covers both a missing input file and a failure to create the output file.
        if (!FileUtils.exists(patch) || !FileUtils.exists(oldApk)) {
            return new Response2<>(1, false,
                    ResUtils.getString("m4399_ope_upd_error_file_access"));
        }

        // 总是覆盖合并
        this.mergedPath = patch.replace(".patch", "");
        // Drops every ".patch" in the path, so "/d/game.apk.patch" merges into "/d/game.apk". Any
        // earlier file at that path is deleted, so each merge starts from an empty output.
        FileUtils.delete(mergedPath);
        if (!FileUtils.createFile(this.mergedPath)) {
            return new Response2<>(1, false,
                    ResUtils.getString("m4399_ope_upd_error_merge_io"));
        }
        FileUtils.makeReadable(this.mergedPath);

        Logger.debug("%s, %s, %s", patch, oldApk, this.mergedPath);
        // Any non-zero native result is reported as code 2, with one fixed merge-error message.
        int err = applyPatch(patch, oldApk, this.mergedPath);
        return err == 0 ? Response2.SUCCESS :
                new Response2<>(2, false, ResUtils.getString("m4399_ope_upd_error_merge_xdelta3"));
    }
}
