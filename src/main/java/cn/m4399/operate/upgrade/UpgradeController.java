/*
 * Static entry points for the upgrade flow: checking for an update, showing the dialog,
 * downloading the package and installing it. The usual sequence is: checkForUpdate or checkUpgrade
 * yields an UpgradeModel, download writes a patch or full APK to the model's temp file, and
 * installOrMerge installs it, running TaskMerge first for a patch. The model carries state between
 * these calls: markLocalFile after a download and useLocalApk after a merge decide which install
 * branch runs next.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DownloadCallback;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UpgradeDownloadTask;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;

import java.io.File;

public class UpgradeController {
    /**
     * A float, so dividing a byte count gives fractional MB for the "%.1fM" size shown in the
     * upgrade dialog.
     */
    static final float BYTES_PER_MB = 1 << 20;

    /**
     * 检查更新
     *
     * @param callback 检查结果回调
     */
    public static void checkUpgrade(Callback<UpgradeModel> callback) {
        new UpgradeChecker().checkUpgradeAsync(callback);
    }

    /**
     * 安装升级包：本地 APK 就绪时直接安装；补丁就绪时先合并再安装。
     *
     * @param callback 安装完成回调
     */
    public static void installOrMerge(final UpgradeModel model, final UpgradeProgress<Void> callback) {
        UpgradeStats.logInsideInstall();
        // A ready local APK is checked before a patch, so a merged APK, switched over by
        // useLocalApk, is installed directly next time without merging again.
        if (model.isLocalApkReady()) {

            callback.onProgress(5L);
            if (!AppUtils.installApk(new File(model.tempFilePath()))) {
                callback.onFinished(3,
                        ResUtils.formatError(ResUtils.getString("m4399_ope_upd_error_launch_apk_installer")), null);
            }

        } else if (model.isLocalPatchReady()) {

            // 增量升级
            TaskMerge taskMerge = new TaskMerge();
            // Relays TaskMerge's events to the caller and adds one side effect on step 5.
            // TaskMerge itself never calls onStart.
            taskMerge.setProgress(new UpgradeProgress<Void>() {
                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onProgress(long... args) {
                    callback.onProgress(args);
                    // Step 5 is TaskMerge's "merge done" signal. The caller is notified first,
                    // then the model switches to the merged APK before TaskMerge launches the
                    // installer.
                    if (args[0] == 5L) {
                        // 合并完成，使用本地新 APK 安装
                        model.useLocalApk();
                    }
                }

                @Override
                public void onFinished(int state, String msg, Void result) {
                    callback.onFinished(state, msg, null);
                }
            });
            // The order matches TaskMerge's parameters: the installed APK as the old file, then
            // the downloaded temp file as the patch.
            taskMerge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    model.getSourceDir(), model.tempFilePath());
        } else {
            callback.onFinished(3, ResUtils.formatError(ResUtils.getString("m4399_ope_upd_error_no_file")), null);
        }
    }


    /**
     * 弹出升级提示框
     *
     * @param model     升级模型
     * @param onDismiss 关闭监听器
     */
    public static void showUpgradeDialog(UpgradeModel model, DialogInterface.OnDismissListener onDismiss) {
        UpgradeDialogs.show(model, onDismiss);
    }

    /**
     * 检查更新
     *
     * @param callback 检查结果回调
     */
    public static void checkForUpdate(UpgradeProgress<UpgradeInfo> callback) {
        new UpgradeCheckTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 下载升级包（补丁或完整 APK）到临时文件
     *
     * @param callback 下载完成回调
     */
    public static void download(final UpgradeModel model, final UpgradeProgress<Void> callback) {
        UpgradeStats.logInsideDownload();
        // The same temp path receives either the patch or the full APK, depending on the model.
        String tempFile = model.tempFilePath();

        UpgradeDownloadTask task = new UpgradeDownloadTask(new DownloadCallback<Void>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onProgress(long... args) {
                callback.onProgress(args);
            }

            @Override
            public void onFinished(Response2<Void> result) {
                // Codes 0 and -1 both count as a usable local file; any other code leaves the
                // model unmarked. Marked first, so the finish handler may install at once.
                int state = result.getCode();
                if (state == 0 || state == -1) {
                    model.markLocalFile();
                }
                callback.onFinished(state, result.getMessage(), result.getData());
            }
        });
        // If the temp file cannot be created, the download task is never started and the caller
        // gets code 3 at once.
        if (FileUtils.createFile(tempFile)) {
            FileUtils.makeReadable(tempFile);
            // The task gets its arguments as URL, target path, expected MD5, taken from the patch
            // or the full APK fields to match the upgrade type.
            if (model.isPatchUpgrade()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.patchUrl(), tempFile, model.patchMd5());
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.apkUrl(), tempFile, model.apkMd5());
            }
        } else {
            callback.onFinished(3,
                    ResUtils.formatError(ResUtils.getString("m4399_download_error_io")), null);
        }
    }
}
