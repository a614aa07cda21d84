package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * One APK download through the system DownloadManager. The status is a DownloadManager status,
 * 0 when the package is already installed, or -1 when no download of the URL exists yet.
 */
public class DownloadTask {
    static final int STATUS_INSTALLED = 0;
    static final int STATUS_NONE = -1;

    private final Context context;
    private final String url;
    private int status;
    private long downloadId = -1;
    private String filePath;

    DownloadTask(Context context, String url, int status, long downloadId, String filePath) {
        this.context = context;
        this.url = url;
        this.status = status;
        this.downloadId = downloadId;
        // A null path means the default download file, the same one start writes to.
        this.filePath = filePath != null ? filePath : defaultFile(context, url).getAbsolutePath();
    }

    private static File defaultFile(Context context, String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // A URL with no ".apk" segment gets a name from its hash, so the same URL always maps to
        // the same file.
        if (name == null || !name.endsWith(".apk")) name = Math.abs(url.hashCode()) + ".apk";
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Enqueues a fresh download of the URL, dropping an earlier one and its file.
     */
    public void start() {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Any earlier download and its file go first, so the new one starts from nothing.
        if (downloadId != -1) dm.remove(downloadId);
        File file = defaultFile(context, url);
        if (file.exists()) file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(file));
        downloadId = dm.enqueue(request);
        // After start, the path always points at the default file, even if the task was built with
        // another.
        filePath = file.getAbsolutePath();
        // Only this value is set here; the class reads no later progress from DownloadManager.
        status = DownloadManager.STATUS_PENDING;
    }
}
