/*
 * Runs the uploader's rpc upload and stores the outcome in the static StaticDataUploader.result.
 * When anything is thrown, it stores a failed UploadResult instead, whose message carries the
 * stack trace.
 */
package cn.m4399.operate;

final class StaticDataUploadTask
        implements Runnable {
    final StaticDataUploader uploader;
    final StaticData ymsData;

    StaticDataUploadTask(StaticDataUploader uploader, StaticData ymsData) {
        this.uploader = uploader;
        this.ymsData = ymsData;
    }

    public final void run() {
        try {
            // Each run overwrites the shared result, so the last task to finish decides it.
            StaticDataUploader.result = this.uploader.rpc.upload();
            return;
        } catch (Throwable throwable) {
            StaticDataUploader.result = new UploadResult();
            StaticDataUploader.result.success = false;
            StaticDataUploader.result.message = ("static data rpc upload error, " + ThrowableUtils.stackTrace(throwable));
            ThrowableUtils.stackTrace(throwable);
        }
    }
}
